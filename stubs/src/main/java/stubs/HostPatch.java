package stubs;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.device.ui.EventDispatcher;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Start-up patch of two MicroEmulator 2.0.4 defects, not part of the MIDlet: a java agent
 * (-javaagent:stubs.jar) that rewrites two of its classes as they load, with the ASM its jar bundles.
 * <ul>
 * <li>Alert.setIndicator rejects a Gauge whose own prefWidth and prefHeight are not -1, and Gauge
 * never sets them so: each constructor of Gauge now ends by setting both to -1.</li>
 * <li>Display.setCurrent(Displayable) queues the screen on the event thread, but
 * setCurrent(Alert, Displayable) shows the alert at once, so an alert shown right after a queued
 * screen is hidden by it: off the event thread, it now waits its turn in the same queue.</li>
 * </ul>
 */
public final class HostPatch {
    private static final String GAUGE = "javax/microedition/lcdui/Gauge";
    private static final String DISPLAY = "javax/microedition/lcdui/Display";
    private static final String SET_ALERT = "(Ljavax/microedition/lcdui/Alert;Ljavax/microedition/lcdui/Displayable;)V";

    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                return GAUGE.equals(name) || DISPLAY.equals(name) ? patch(bytes) : null;
            }
        });
    }

    private static byte[] patch(byte[] original) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(original).accept(new ClassAdapter(writer) {
            private String owner;

            public void visit(int version, int access, String name, String signature, String superName,
                    String[] interfaces) {
                owner = name;
                super.visit(version, access, name, signature, superName, interfaces);
            }

            public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                    String[] exceptions) {
                MethodVisitor method = super.visitMethod(access, name, desc, signature, exceptions);
                if (owner.equals(GAUGE) && name.equals("<init>")) {
                    return new MethodAdapter(method) {
                        public void visitInsn(int opcode) {
                            if (opcode == Opcodes.RETURN) {
                                for (String field : new String[] {"prefWidth", "prefHeight"}) {
                                    super.visitVarInsn(Opcodes.ALOAD, 0);
                                    super.visitInsn(Opcodes.ICONST_M1);
                                    super.visitFieldInsn(Opcodes.PUTFIELD, GAUGE, field, "I");
                                }
                            }
                            super.visitInsn(opcode);
                        }
                    };
                }
                if (owner.equals(DISPLAY) && name.equals("setCurrent") && desc.equals(SET_ALERT)) {
                    return new MethodAdapter(method) {
                        public void visitCode() {
                            super.visitCode();
                            Label now = new Label();
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            super.visitVarInsn(Opcodes.ALOAD, 1);
                            super.visitVarInsn(Opcodes.ALOAD, 2);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, "stubs/HostPatch$AlertQueue", "queued",
                                    "(Ljavax/microedition/lcdui/Display;Ljavax/microedition/lcdui/Alert;"
                                    + "Ljavax/microedition/lcdui/Displayable;)Z");
                            super.visitJumpInsn(Opcodes.IFEQ, now);
                            super.visitInsn(Opcodes.RETURN);
                            super.visitLabel(now);
                        }
                    };
                }
                return method;
            }
        }, 0);
        return writer.toByteArray();
    }

    /** Loaded only when the patched Display first calls it. */
    public static final class AlertQueue {
        /** Off the event thread, queues setCurrent(alert, next) there and answers true. */
        public static boolean queued(Display display, Alert alert, Displayable next) {
            if (Thread.currentThread().getName().equals(EventDispatcher.EVENT_DISPATCHER_NAME)) {
                return false;
            }
            display.callSerially(() -> display.setCurrent(alert, next));
            return true;
        }
    }
}
