package cn.com.telmezo.commons.spring.org.springframework.asm;

import org.springframework.asm.Opcodes;

/**
 * Exposes Spring's copy of ASM via an Object which can be referred to in OSGi imports.
 */
public final class SpringAsmInfo {

    /**
     * A constant holding the Spring ASM version (Opcodes.ASM5).
     */
    public static final int ASM_VERSION = Opcodes.ASM5;

}
