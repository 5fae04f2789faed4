package stubs;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Start-up patch of one MicroEmulator 2.0.4 defect, not part of the MIDlet: a java agent
 * (-javaagent:stubs.jar) that ends each constructor of javax.microedition.lcdui.Gauge by setting
 * Gauge's own prefWidth and prefHeight to -1, which Alert.setIndicator requires of every Gauge and
 * which MicroEmulator never sets. It uses the ASM that MicroEmulator's jar bundles.
 */
public final class GaugePatch {
    private static final String GAUGE = "javax/microedition/lcdui/Gauge";

    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                return GAUGE.equals(name) ? patch(bytes) : null;
            }
        });
    }

    private static byte[] patch(byte[] gauge) {
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(gauge).accept(new ClassAdapter(writer) {
            public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                    String[] exceptions) {
                MethodVisitor method = super.visitMethod(access, name, desc, signature, exceptions);
                if (!name.equals("<init>")) {
                    return method;
                }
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
        }, 0);
        return writer.toByteArray();
    }
}
