package cn.com.telmezo.commons.spring.org.springframework.core.type.classreading;

import cn.com.telmezo.commons.spring.org.springframework.asm.SpringAsmInfo;

import org.springframework.asm.FieldVisitor;

/**
 * Custom {@link org.springframework.asm.FieldVisitor} for internal type analysis.
 * Absolutely minimal ASM visitor that just tolerates all calls.
 */
class EmptyFieldVisitor extends FieldVisitor {

    /**
     * Passes the shared ASM API version so the base visitor accepts every call defined at that
     * level.
     */
    public EmptyFieldVisitor() {
        super(SpringAsmInfo.ASM_VERSION);
    }
}
