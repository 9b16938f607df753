// Stand-in for the NVIDIA driver and device (JCuda), for machines with no NVIDIA GPU; see README.
// mvn -Pcuda builds against the real org.jcuda:jcuda instead.
package jcuda.driver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One kernel entry of a PTX module, run on the CPU one thread after another. It knows just the
 * instructions nvcc emits for vector_multiply.cu; any other fails with
 * CUDA_ERROR_ILLEGAL_INSTRUCTION, naming it.
 */
final class PtxKernel {

    private static final Pattern LABEL = Pattern.compile("^([$\\w]+):\\s*");
    private static final Pattern TYPE = Pattern.compile("[bsuf](8|16|32|64)");

    private record Instruction(String guard, String opcode, String name, String type, String[] operands) {
    }

    private final List<String> parameters;
    private final List<Instruction> instructions = new ArrayList<>();
    private final Map<String, Integer> labels = new HashMap<>();

    /**
     * The entry of that name, or null when the PTX has none.
     */
    static PtxKernel parse(String ptx, String entryName) {
        Matcher entry = Pattern.compile("\\.entry\\s+" + Pattern.quote(entryName) + "\\s*\\(([^)]*)\\)\\s*\\{(.*?)\\n}",
                Pattern.DOTALL).matcher(ptx);
        return entry.find() ? new PtxKernel(entry.group(1), entry.group(2)) : null;
    }

    private PtxKernel(String parameterList, String body) {
        parameters = Pattern.compile("\\.param\\s+\\.\\w+\\s+(\\w+)").matcher(parameterList).results()
                .map(parameter -> parameter.group(1))
                .toList();
        for (String statement : body.replaceAll("//[^\n]*", "").split(";")) {
            statement = statement.strip();
            for (Matcher label = LABEL.matcher(statement); label.find(); label = LABEL.matcher(statement)) {
                labels.put(label.group(1), instructions.size());
                statement = statement.substring(label.end());
            }
            if (statement.isEmpty() || statement.startsWith(".")) {
                continue; // declarations such as .reg
            }
            String guard = null;
            if (statement.startsWith("@")) {
                String[] guarded = statement.substring(1).split("\\s+", 2);
                guard = guarded[0];
                statement = guarded[1];
            }
            String[] words = statement.split("\\s+", 2);
            String opcode = words[0];
            String[] operands = words.length > 1 ? words[1].split("\\s*,\\s*") : new String[0];
            int lastDot = opcode.lastIndexOf('.');
            boolean typed = lastDot > 0 && TYPE.matcher(opcode.substring(lastDot + 1)).matches();
            instructions.add(new Instruction(guard, opcode, typed ? opcode.substring(0, lastDot) : opcode,
                    typed ? opcode.substring(lastDot + 1) : null, operands));
        }
    }

    /**
     * Unlike a real launch, which runs the threads on the GPU in parallel and returns to the host
     * before they finish, this runs every block and thread in turn on the calling thread and
     * returns only when all are done, so threads never race and the call is synchronous.
     */
    void launch(int[] grid, int[] block, long[] arguments) {
        if (arguments.length != parameters.size()) {
            throw new JCudaDriver.Failure(JCudaDriver.Error.CUDA_ERROR_INVALID_VALUE,
                    "the kernel takes " + parameters.size() + " parameters, not " + arguments.length);
        }
        int blocks = grid[0] * grid[1] * grid[2];
        int threads = block[0] * block[1] * block[2];
        for (int blockIndex = 0; blockIndex < blocks; blockIndex++) {
            for (int threadIndex = 0; threadIndex < threads; threadIndex++) {
                var registers = new HashMap<String, Long>();
                putVector(registers, "%ctaid", blockIndex, grid);
                putVector(registers, "%tid", threadIndex, block);
                // Only %ctaid, %tid and %ntid are filled in, so a kernel reading another special
                // register such as %nctaid gets 0 through value, whereas a device gives the grid
                // dimensions there.
                putVector(registers, "%ntid", -1, block);
                run(registers, arguments);
            }
        }
    }

    /**
     * The x, y and z of a linear index within dims, or of dims itself when index is -1.
     */
    private static void putVector(Map<String, Long> registers, String name, int index, int[] dims) {
        registers.put(name + ".x", (long) (index < 0 ? dims[0] : index % dims[0]));
        registers.put(name + ".y", (long) (index < 0 ? dims[1] : index / dims[0] % dims[1]));
        registers.put(name + ".z", (long) (index < 0 ? dims[2] : index / (dims[0] * dims[1])));
    }

    private void run(Map<String, Long> registers, long[] arguments) {
        for (int next = 0; next < instructions.size(); next++) {
            var instruction = instructions.get(next);
            String[] operands = instruction.operands();
            String type = instruction.type();
            if (instruction.guard() != null) {
                boolean negated = instruction.guard().startsWith("!");
                boolean set = registers.getOrDefault(instruction.guard().substring(negated ? 1 : 0), 0L) != 0;
                if (set == negated) {
                    continue;
                }
            }
            switch (instruction.name()) {
                case "ld.param" -> {
                    String parameter = operands[1].substring(1, operands[1].length() - 1);
                    registers.put(operands[0], normalize(type, arguments[parameters.indexOf(parameter)]));
                }
                case "mov", "cvta.to.global" -> registers.put(operands[0], normalize(type, value(registers, operands[1])));
                case "mad.lo" -> registers.put(operands[0], normalize(type,
                        value(registers, operands[1]) * value(registers, operands[2]) + value(registers, operands[3])));
                // The product of two 32-bit values, in 64 bits.
                case "mul.wide" -> registers.put(operands[0],
                        normalize(type, value(registers, operands[1])) * normalize(type, value(registers, operands[2])));
                case "add" -> registers.put(operands[0], "f32".equals(type)
                        ? bits(asFloat(value(registers, operands[1])) + asFloat(value(registers, operands[2])))
                        : normalize(type, value(registers, operands[1]) + value(registers, operands[2])));
                case "setp.eq", "setp.ne", "setp.lt", "setp.le", "setp.gt", "setp.ge" -> registers.put(operands[0],
                        compare(instruction.name().substring(5), type,
                                value(registers, operands[1]), value(registers, operands[2])) ? 1L : 0L);
                case "bra", "bra.uni" -> next = labels.get(operands[0]) - 1;
                case "ld.global" -> registers.put(operands[0],
                        bits(JCudaDriver.region(address(registers, operands[1], instruction), 4).getFloat(0)));
                case "st.global" -> JCudaDriver.region(address(registers, operands[0], instruction), 4)
                        .putFloat(0, asFloat(value(registers, operands[1])));
                case "ret" -> {
                    return;
                }
                default -> throw unsupported(instruction);
            }
        }
    }

    /**
     * A global address operand of an .f32 load or store: [register] or [register+offset].
     */
    private static long address(Map<String, Long> registers, String operand, Instruction instruction) {
        if (!"f32".equals(instruction.type())) {
            throw unsupported(instruction);
        }
        String[] parts = operand.substring(1, operand.length() - 1).split("\\+");
        return value(registers, parts[0].strip()) + (parts.length > 1 ? Long.decode(parts[1].strip()) : 0);
    }

    private static long value(Map<String, Long> registers, String operand) {
        // A register that no instruction has written reads as 0 here, while on a device its
        // contents are undefined, so a kernel that relies on this may behave differently on real
        // hardware.
        return operand.startsWith("%") ? registers.getOrDefault(operand, 0L) : Long.decode(operand);
    }

    /**
     * 32-bit values are kept sign- or zero-extended by their type; f32 values as their bits.
     */
    private static long normalize(String type, long value) {
        return switch (type) {
            case "s32" -> (int) value;
            case "u32", "b32", "f32" -> value & 0xffffffffL;
            default -> value;
        };
    }

    private static boolean compare(String operator, String type, long left, long right) {
        int order = "f32".equals(type) ? Float.compare(asFloat(left), asFloat(right))
                : type.startsWith("u") ? Long.compareUnsigned(left, right) : Long.compare(left, right);
        return switch (operator) {
            case "eq" -> order == 0;
            case "ne" -> order != 0;
            case "lt" -> order < 0;
            case "le" -> order <= 0;
            case "gt" -> order > 0;
            default -> order >= 0;
        };
    }

    private static float asFloat(long bits) {
        return Float.intBitsToFloat((int) bits);
    }

    private static long bits(float value) {
        return Float.floatToRawIntBits(value) & 0xffffffffL;
    }

    private static JCudaDriver.Failure unsupported(Instruction instruction) {
        return new JCudaDriver.Failure(JCudaDriver.Error.CUDA_ERROR_ILLEGAL_INSTRUCTION,
                "the stand-in device does not run " + instruction.opcode());
    }
}
