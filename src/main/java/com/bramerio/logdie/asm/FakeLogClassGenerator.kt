/*
 * Builds with ASM the class file bytes for a public final class com/bramerio/logdie/util/DieLog,
 * with a private constructor and eleven public static methods whose bodies push 0 and return it. A
 * single ClassWriter is driven in a fixed order: class header and source name, then each method
 * from visitCode through visitMaxs and visitEnd, then the class visitEnd, and only after that
 * toByteArray. The shared variable mv is reassigned for each method, and each run block finishes
 * its method before the next one starts.
 */
package com.bramerio.logdie.asm

import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Label
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Builds the bytes of com/bramerio/logdie/util/DieLog, the class that LogKillerHelper redirects matched
 * log calls to. Each static method ignores its arguments and returns 0, so a redirected call
 * leaves the caller's operand stack shaped as the original int-returning call did.
 */
object FakeLogClassGenerator {

    /**
     * Each call starts a new ClassWriter, so it returns fresh, independent bytes and keeps no
     * state in the object.
     */
    fun doGenerate(): ByteArray {
        // Flag 0 turns off COMPUTE_MAXS and COMPUTE_FRAMES, so every visitMaxs below must give the
        // correct stack and local sizes by hand. No frames are written, which holds only because
        // no method body has a branch.
        val cw = ClassWriter(0)
        // Declared nullable because visitMethod is a Java call, so each use needs !!.
        var mv: MethodVisitor?
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC + Opcodes.ACC_FINAL + Opcodes.ACC_SUPER, "com/bramerio/logdie/util/DieLog", null, "java/lang/Object", null)

        // Source file name and the line numbers below are debug metadata only and do not change
        // what the methods do.
        cw.visitSource("DieLog.java", null)

        run {
            // Private no-argument constructor whose only work is calling Object's constructor on
            // this.
            mv = cw.visitMethod(Opcodes.ACC_PRIVATE, "<init>", "()V", null, null)
            mv!!.visitCode()
            val l0 = Label()
            mv!!.visitLabel(l0)
            mv!!.visitLineNumber(11, l0)
            // Loads this, so the stack depth is 1 and slot 0 is used, matching visitMaxs(1, 1).
            mv!!.visitVarInsn(Opcodes.ALOAD, 0)
            mv!!.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false)
            val l1 = Label()
            mv!!.visitLabel(l1)
            mv!!.visitLineNumber(12, l1)
            mv!!.visitInsn(Opcodes.RETURN)
            val l2 = Label()
            mv!!.visitLabel(l2)
            // The this entry covers l0 to l2, the whole body, since l2 is placed after RETURN.
            mv!!.visitLocalVariable("this", "Lcom/bramerio/logdie/util/DieLog;", null, l0, l2, 0)
            mv!!.visitMaxs(1, 1)
            mv!!.visitEnd()
        }

        run {
            // A caller's invocation binds by name and descriptor, so a change here would leave
            // calls with the old descriptor failing at link time with NoSuchMethodError.
            mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, "v", "(Ljava/lang/String;Ljava/lang/String;)I", null, null)
            mv!!.visitCode()
            val l0 = Label()
            mv!!.visitLabel(l0)
            mv!!.visitLineNumber(15, l0)
            // ICONST_0 then IRETURN is the whole body. The arguments are never loaded, so whatever
            // the caller passed is simply dropped.
            mv!!.visitInsn(Opcodes.ICONST_0)
            mv!!.visitInsn(Opcodes.IRETURN)
            val l1 = Label()
            mv!!.visitLabel(l1)
            // In a static method there is no this, so the first argument sits in slot 0 and the
            // second in slot 1.
            mv!!.visitLocalVariable("tag", "Ljava/lang/String;", null, l0, l1, 0)
            mv!!.visitLocalVariable("msg", "Ljava/lang/String;", null, l0, l1, 1)
            // Max stack 1 is the single pushed 0. Max locals 2 equals the two reference arguments,
            // each taking one slot.
            mv!!.visitMaxs(1, 2)
            mv!!.visitEnd()
        }

        run {
            // Overload taking a Throwable as well. It has one more local slot, hence visitMaxs(1,
            // 3).
            mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, "v", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;)I", null, null)
            mv!!.visitCode()
            val l0 = Label()
            mv!!.visitLabel(l0)
            mv!!.visitLineNumber(19, l0)
            mv!!.visitInsn(Opcodes.ICONST_0)
            mv!!.visitInsn(Opcodes.IRETURN)
            val l1 = Label()
            mv!!.visitLabel(l1)
            mv!!.visitLocalVariable("tag", "Ljava/lang/String;", null, l0, l1, 0)
            mv!!.visitLocalVariable("msg", "Ljava/lang/String;", null, l0, l1, 1)
            mv!!.visitLocalVariable("tr", "Ljava/lang/Throwable;", null, l0, l1, 2)
            // Locals 3 counts tag, msg and tr. If an argument is added, both this number and the
            // descriptor must grow together.
            mv!!.visitMaxs(1, 3)
            mv!!.visitEnd()
        }

        run {
            // Same shape as the v pair, differing only in name and debug line number. The same
            // goes for the i and e pairs below.
            mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, "d", "(Ljava/lang/String;Ljava/lang/String;)I", null, null)
            mv!!.visitCode()
            val l0 = Label()
            mv!!.visitLabel(l0)
            mv!!.visitLineNumber(23, l0)
            mv!!.visitInsn(Opcodes.ICONST_0)
            mv!!.visitInsn(Opcodes.IRETURN)
            val l1 = Label()
            mv!!.visitLabel(l1)
            mv!!.visitLocalVariable("tag", "Ljava/lang/String;", null, l0, l1, 0)
            mv!!.visitLocalVariable("msg", "Ljava/lang/String;", null, l0, l1, 1)
            mv!!.visitMaxs(1, 2)
            mv!!.visitEnd()
        }

        run {
            mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, "d", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;)I", null, null)
            mv!!.visitCode()
            val l0 = Label()
            mv!!.visitLabel(l0)
            mv!!.visitLineNumber(27, l0)
            mv!!.visitInsn(Opcodes.ICONST_0)
            mv!!.visitInsn(Opcodes.IRETURN)
            val l1 = Label()
            mv!!.visitLabel(l1)
            mv!!.visitLocalVariable("tag", "Ljava/lang/String;", null, l0, l1, 0)
            mv!!.visitLocalVariable("msg", "Ljava/lang/String;", null, l0, l1, 1)
            mv!!.visitLocalVariable("tr", "Ljava/lang/Throwable;", null, l0, l1, 2)
            mv!!.visitMaxs(1, 3)
            mv!!.visitEnd()
        }

        run {
            mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, "i", "(Ljava/lang/String;Ljava/lang/String;)I", null, null)
            mv!!.visitCode()
            val l0 = Label()
            mv!!.visitLabel(l0)
            mv!!.visitLineNumber(31, l0)
            mv!!.visitInsn(Opcodes.ICONST_0)
            mv!!.visitInsn(Opcodes.IRETURN)
            val l1 = Label()
            mv!!.visitLabel(l1)
            mv!!.visitLocalVariable("tag", "Ljava/lang/String;", null, l0, l1, 0)
            mv!!.visitLocalVariable("msg", "Ljava/lang/String;", null, l0, l1, 1)
            mv!!.visitMaxs(1, 2)
            mv!!.visitEnd()
        }

        run {
            mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, "i", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;)I", null, null)
            mv!!.visitCode()
            val l0 = Label()
            mv!!.visitLabel(l0)
            mv!!.visitLineNumber(35, l0)
            mv!!.visitInsn(Opcodes.ICONST_0)
            mv!!.visitInsn(Opcodes.IRETURN)
            val l1 = Label()
            mv!!.visitLabel(l1)
            mv!!.visitLocalVariable("tag", "Ljava/lang/String;", null, l0, l1, 0)
            mv!!.visitLocalVariable("msg", "Ljava/lang/String;", null, l0, l1, 1)
            mv!!.visitLocalVariable("tr", "Ljava/lang/Throwable;", null, l0, l1, 2)
            mv!!.visitMaxs(1, 3)
            mv!!.visitEnd()
        }

        run {
            // The w name has three overloads, one more than the other names.
            mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, "w", "(Ljava/lang/String;Ljava/lang/String;)I", null, null)
            mv!!.visitCode()
            val l0 = Label()
            mv!!.visitLabel(l0)
            mv!!.visitLineNumber(39, l0)
            mv!!.visitInsn(Opcodes.ICONST_0)
            mv!!.visitInsn(Opcodes.IRETURN)
            val l1 = Label()
            mv!!.visitLabel(l1)
            mv!!.visitLocalVariable("tag", "Ljava/lang/String;", null, l0, l1, 0)
            mv!!.visitLocalVariable("msg", "Ljava/lang/String;", null, l0, l1, 1)
            mv!!.visitMaxs(1, 2)
            mv!!.visitEnd()
        }

        run {
            mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, "w", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;)I", null, null)
            mv!!.visitCode()
            val l0 = Label()
            mv!!.visitLabel(l0)
            mv!!.visitLineNumber(43, l0)
            mv!!.visitInsn(Opcodes.ICONST_0)
            mv!!.visitInsn(Opcodes.IRETURN)
            val l1 = Label()
            mv!!.visitLabel(l1)
            mv!!.visitLocalVariable("tag", "Ljava/lang/String;", null, l0, l1, 0)
            mv!!.visitLocalVariable("msg", "Ljava/lang/String;", null, l0, l1, 1)
            mv!!.visitLocalVariable("tr", "Ljava/lang/Throwable;", null, l0, l1, 2)
            mv!!.visitMaxs(1, 3)
            mv!!.visitEnd()
        }

        run {
            // Overload of w without a message string. Its Throwable moves up to slot 1.
            mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, "w", "(Ljava/lang/String;Ljava/lang/Throwable;)I", null, null)
            mv!!.visitCode()
            val l0 = Label()
            mv!!.visitLabel(l0)
            mv!!.visitLineNumber(47, l0)
            mv!!.visitInsn(Opcodes.ICONST_0)
            mv!!.visitInsn(Opcodes.IRETURN)
            val l1 = Label()
            mv!!.visitLabel(l1)
            mv!!.visitLocalVariable("tag", "Ljava/lang/String;", null, l0, l1, 0)
            // Here tr is in slot 1, not 2, because only two arguments precede it. Giving it slot 2
            // would exceed the declared max locals of 2.
            mv!!.visitLocalVariable("tr", "Ljava/lang/Throwable;", null, l0, l1, 1)
            // Two arguments give max locals 2, and the single constant gives max stack 1.
            mv!!.visitMaxs(1, 2)
            mv!!.visitEnd()
        }

        run {
            mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, "e", "(Ljava/lang/String;Ljava/lang/String;)I", null, null)
            mv!!.visitCode()
            val l0 = Label()
            mv!!.visitLabel(l0)
            mv!!.visitLineNumber(51, l0)
            mv!!.visitInsn(Opcodes.ICONST_0)
            mv!!.visitInsn(Opcodes.IRETURN)
            val l1 = Label()
            mv!!.visitLabel(l1)
            mv!!.visitLocalVariable("tag", "Ljava/lang/String;", null, l0, l1, 0)
            mv!!.visitLocalVariable("msg", "Ljava/lang/String;", null, l0, l1, 1)
            mv!!.visitMaxs(1, 2)
            mv!!.visitEnd()
        }

        run {
            mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_STATIC, "e", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Throwable;)I", null, null)
            mv!!.visitCode()
            val l0 = Label()
            mv!!.visitLabel(l0)
            mv!!.visitLineNumber(55, l0)
            mv!!.visitInsn(Opcodes.ICONST_0)
            mv!!.visitInsn(Opcodes.IRETURN)
            val l1 = Label()
            mv!!.visitLabel(l1)
            mv!!.visitLocalVariable("tag", "Ljava/lang/String;", null, l0, l1, 0)
            mv!!.visitLocalVariable("msg", "Ljava/lang/String;", null, l0, l1, 1)
            mv!!.visitLocalVariable("tr", "Ljava/lang/Throwable;", null, l0, l1, 2)
            mv!!.visitMaxs(1, 3)
            mv!!.visitEnd()
        }
        // Closes the class. No method may be visited after this point.
        cw.visitEnd()

        // Serializes everything visited so far into class file bytes. Because COMPUTE flags are
        // off, nothing is recalculated, and the hand-written maxs go out exactly as given.
        return cw.toByteArray()
    }
}
