/*
 * Holds one instruction: an opcode, its operand text and an index, all mutable, with a toString
 * for display.
 */
package app.script2;

public class Instruction {
    public String opcode;
    public String operand;
    public int index;

    public Instruction(String opcode, String operand, int index) {
        this.opcode = opcode;
        this.operand = operand;
        this.index = index;
    }

    @Override
    public String toString() {
        return "Op:\'" + opcode + "' value:'" + operand + "' index:" + index;
    }
}
