package cn.com.telmezo.commons.spring.org.springframework.asm;

import org.springframework.asm.Label;

/**
 * An edge in the control flow graph of a method body. See {@link Label Label}.
 */
class Edge {

    /**
     * Denotes a normal control flow graph edge.
     */
    static final int NORMAL = 0;

    /**
     * Denotes a control flow graph edge corresponding to an exception handler.
     * More precisely any {@link Edge} whose {@link #info} is strictly positive
     * corresponds to an exception handler. The actual value of {@link #info} is
     * the index, in the {@link ClassWriter} type table, of the exception that
     * is handled, or 0 for any exception).
     */
    static final int EXCEPTION = 0x7FFFFFFF;

    /**
     * The (relative) stack size in the basic block from which this edge
     * originates. This size is equal to the stack size at the "jump"
     * instruction to which this edge corresponds, relatively to the stack size
     * at the beginning of the originating basic block.
     */
    int info;

    /**
     * The successor block of the basic block from which this edge originates.
     */
    Label successor;

    /**
     * The next edge in the list of successors of the originating basic block.
     * See {@link Label#successors successors}.
     */
    Edge next;
}
