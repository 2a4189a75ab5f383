package cn.com.telmezo.commons.spring.org.springframework.core.type.classreading;

import cn.com.telmezo.commons.spring.org.springframework.asm.SpringAsmInfo;

import org.springframework.asm.MethodVisitor;

/**
 * Custom {@link MethodVisitor} for internal type analysis.
 * Absolutely minimal ASM visitor that just tolerates all calls.
 */
class EmptyMethodVisitor extends MethodVisitor {

    /**
     * Uses the same ASM API level as the other visitors built on SpringAsmInfo.
     */
    public EmptyMethodVisitor() {
        super(SpringAsmInfo.ASM_VERSION);
    }
}
