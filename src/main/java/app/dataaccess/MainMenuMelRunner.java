/*
 * Binds the inherited MEL function set to a single synevel: the constructor builds a
 * MELDataAccessManager for that synevel and hands it to MelFunctions, and getScopeId derives the
 * scope from the synevel. Every other operation override replaces the inherited method with an
 * empty body or a plain null return, and none of them calls super, so whatever MelFunctions does
 * for those operations is never reached through an instance of this class. The overrides share no
 * state; the only per-instance data read in this class is the synevel field.
 */
package app.dataaccess;

import java.util.Hashtable;

import cipher.ActionResolver;
import app.manager.ServiceManager;
import app.masterdata.Synevel;

/**
 * Runs MEL against one synevel with data access bound to that synevel; every operation override
 * below either does nothing or returns null, so only the inherited behaviour and the scope id take
 * effect.
 */
public class MainMenuMelRunner extends MelFunctions {
    /**
     * Assigned once, after the super constructor returns; getScopeId reads it, so it gives a scope
     * only after construction has finished. Null is not checked for, and with a null synevel
     * getScopeId throws a NullPointerException.
     */
    public final Synevel synevel;

    /**
     * The data access manager is built from the same synevel and use_imported flag before the
     * field is set, because the super constructor needs it first.
     */
    public MainMenuMelRunner(ServiceManager service, ActionResolver actionResolver, Synevel synevel, boolean use_imported) {
        // use_imported is only forwarded to the data access manager; this class keeps no copy of
        // it, so it cannot be read back from the runner.
        super(service, new MELDataAccessManager(service, synevel, use_imported), actionResolver);
        this.synevel = synevel;
    }

    @Override
    public int getScopeId() {
        // The scope is the synevel's muid, so runners built for the same synevel report the same
        // scope id.
        return synevel.muid;
    }

    @Override
    public String toString() {
        // Class.toString yields "class " plus the fully qualified name, so the result is
        // "MainMenuMELRunner=[class app.dataaccess.MainMenuMelRunner]" for every instance,
        // whatever synevel it holds; because the class literal is used instead of getClass(), a
        // subclass reports the same text.
        return "MainMenuMELRunner=[" + MainMenuMelRunner.class.toString() + "]";
    }

    /**
     * This and the other op overrides (opPause, opDispose, opHalt, opReset, opCommit, opStop,
     * opRecall) have empty bodies, so the inherited versions do not run and a call changes no
     * state here.
     */
    @Override
    public void opFlush() {
    }

    @Override
    public void pushSmallInt(byte id) {

    }

    /**
     * The name and value are dropped, so a later read through this class's read overrides still
     * returns null whatever was stored here.
     */
    @Override
    public void storeVarValue(String varName, Object value) {

    }

    /**
     * Each read override in this class returns null, so callers get null in place of a value and
     * must check for it before dereferencing.
     */
    @Override
    public Object readNothing() {
        return null;
    }

    @Override
    public Object readEnd() {
        return null;
    }

    @Override
    public void pushFrame(String name) {

    }

    @Override
    public Object readAtIndex(byte index) {
        return null;
    }

    @Override
    public void setRefField(short addr, String key, String value) {

    }

    @Override
    public void pushRef(String text) {

    }

    @Override
    public void releaseVar(String name) {

    }

    /**
     * Null rather than an empty array, so a caller that reads length without a null check gets a
     * NullPointerException.
     */
    @Override
    public byte[] readBytesField(short id) {
        return null;
    }

    @Override
    public void setFloatField(short id, String addr, float value) {

    }

    @Override
    public void setMaskedField(short id, String addr, byte value) {

    }

    @Override
    public void setPair(String fst, String snd) {

    }

    @Override
    public void setBoolField(short addr, String key, boolean flag) {

    }

    @Override
    public void setTextField(short id, String text) {

    }

    /**
     * The declared type is the wrapper Short, so returning null compiles; a caller that assigns
     * the result to a primitive short unboxes it and throws a NullPointerException.
     */
    @Override
    public Short readShortValue() {
        return null;
    }

    @Override
    public String readText() {
        return null;
    }

    @Override
    public void opPause() {

    }

    @Override
    public void checkLong(long comparisonValue, String prefix) {

    }

    @Override
    public void opDispose() {

    }

    @Override
    public void setNamedPair(short addr, String key, String value, byte count) {

    }

    @Override
    public void pushTimestamp(long moment) {

    }

    @Override
    public void pushVarName(String name) {

    }

    @Override
    public byte[] readKeyedBytes(short frame, String slot) {
        return null;
    }

    @Override
    public String readFieldText(short id) {
        return null;
    }

    @Override
    public void setTypedField(short addr, String key, byte value) {

    }

    @Override
    public void setBytesRef(short addr, String key, byte[] bytes) {

    }

    /**
     * None of the eight arguments is read, so no method definition is kept by this class.
     */
    @Override
    public void defineMethod(short id, String name, String target, String lhs, String op, String rhs, String out, boolean batch) {

    }

    @Override
    public void opHalt() {

    }

    @Override
    public void setFourBytes(short addr, String key, Byte first, Byte second, Byte third, Byte fourth) {

    }

    @Override
    public void setPackedFields(short addr, String key, byte id1, byte id2, byte id3, byte id4) {

    }

    /**
     * The name is not looked up; the result is null for every name.
     */
    @Override
    public Object loadTable(String name) {
        return null;
    }

    @Override
    public void pushBoolFlag(boolean value) {

    }

    @Override
    public byte[] readFieldBytes(short id) {
        return null;
    }

    @Override
    public void pushEmpty() {

    }

    @Override
    public void removeSlot(short id) {

    }

    @Override
    public Object readUnit() {
        return null;
    }

    @Override
    public void defineFunction(short op1, String op2, String op3, String op4, String op5, boolean op6) {

    }

    @Override
    public void setBitFlag(byte flagValue, boolean active) {

    }

    @Override
    public Object readVoid() {
        return null;
    }

    @Override
    public void setQuadPair(short addr, String key, byte first, byte second) {

    }

    @Override
    public void setQuadField(short addr, String key, byte first, byte second, byte third, byte fourth) {

    }

    @Override
    public void setNamePair(short addr, String key, String pair) {

    }

    @Override
    public void orBytes(byte lhs, byte rhs) {

    }

    @Override
    public void setFlagField(short id, String addr, boolean flag) {

    }

    @Override
    public void swapBytes(byte lhs, byte rhs) {

    }

    @Override
    public String readFieldAt(short id, String key) {
        return null;
    }

    @Override
    public void setNameRef(short addr, String key, String refName) {

    }

    @Override
    public void setByteAt(short id, byte index) {

    }

    @Override
    public void setSlotByte(short addr, String key, byte value) {

    }

    @Override
    public void setFloatSlot(short id, String addr, float value) {

    }

    @Override
    public String readVersion() {
        return null;
    }

    @Override
    public void setShortField(short id, String addr, byte code) {

    }

    @Override
    public void setSlotPair(short addr, String key, byte value) {

    }

    /**
     * The table is neither read nor kept, so changes a caller makes to it afterwards have no
     * effect here.
     */
    @Override
    public void pushTable(Hashtable table) {

    }

    @Override
    public void opReset() {

    }

    @Override
    public void xorQuad(byte one, byte two, byte three, byte four) {

    }

    @Override
    public void setPairByte(short id, String field, byte value) {

    }

    @Override
    public void pushName(String value) {

    }

    @Override
    public void setRefPair(short id, String key, String value) {

    }

    @Override
    public void popFrame() {

    }

    @Override
    public void shiftQuad(byte one, byte two, byte three, byte four) {

    }

    @Override
    public void setOpRef(short id, String key, String value) {

    }

    @Override
    public void setCodePair(short id, String addr, byte first, byte second) {

    }

    @Override
    public void pushQuad(byte one, byte two, byte three, byte four) {

    }

    @Override
    public void setIndexedByte(short id, String key, byte index) {

    }

    @Override
    public void setFlagPair(short addr, String key, boolean flag) {

    }

    @Override
    public void pushByteFlag(byte value) {

    }

    @Override
    public void popAll() {

    }

    /**
     * Null, not an empty Hashtable, so enumerating its keys without a null check throws a
     * NullPointerException.
     */
    @Override
    public Hashtable readFlags() {
        return null;
    }

    @Override
    public void setNamedSlot(short addr, String key) {

    }

    @Override
    public void setFlagSlot(short id, String key, boolean flag) {

    }

    @Override
    public void setWideField(short id, String key, byte word) {

    }

    @Override
    public void pushInt(int count) {

    }

    @Override
    public void setEnabled(short id, String name, boolean flag) {

    }

    @Override
    public void setFloatRef(short addr, String key, float value) {

    }

    @Override
    public void setStringRef(short frame, String slot, String val) {

    }

    /**
     * Like storeVarValue, both key and value are dropped and nothing is kept for a later read.
     */
    @Override
    public void storeObject(String key, Object value) {

    }

    @Override
    public void setRangeBytes(short addr, String key, byte start, byte end) {

    }

    @Override
    public void setCharField(short id, String addr, byte code) {

    }

    @Override
    public void setIndexByte(short id, String key, byte index) {

    }

    @Override
    public void setByteField(short id, String key, byte val) {

    }

    @Override
    public void setStrRef(short id, String key, String value) {

    }

    @Override
    public void defineRecordOp(byte op, boolean s, String e, String ref, Byte mask, String offset, String config) {

    }

    @Override
    public void opCommit() {

    }

    @Override
    public void resetState() {

    }

    @Override
    public void pushLabel(String name) {

    }

    @Override
    public void setPartPair(short id, String key, byte part1, byte part2) {

    }

    @Override
    public void setNamedRef(short id, String key) {

    }

    @Override
    public void bitwiseOpByte(byte mask, byte flip) {

    }

    @Override
    public void setKeyedRef(short id, String key, String ref) {

    }

    @Override
    public void popByte(byte skipValue) {

    }

    @Override
    public void setTagByte(short id, String key, byte value) {

    }

    @Override
    public void andBytes(byte l, byte r) {

    }

    @Override
    public void pushKey(String text) {

    }

    @Override
    public void setOpByte(short addr, String key, byte value) {

    }

    @Override
    public void pushStatus(byte status) {

    }

    @Override
    public void setByteRef(String varName, byte value) {

    }

    /**
     * None of the nine arguments is read, so no class definition is recorded here.
     */
    @Override
    public void defineClass(short op1, Hashtable op2, Hashtable op3, Hashtable op4, Hashtable op5, Hashtable op6, Hashtable op7, Hashtable op8, Hashtable op9) {

    }

    @Override
    public void pushSource(String source) {

    }

    @Override
    public void setLabelled(short addr, String key) {

    }

    @Override
    public void pushFlagOp(boolean flag) {

    }

    @Override
    public void setSignedField(short addr, String key, byte value) {

    }

    @Override
    public void setTypedByte(short id, String key, byte value) {

    }

    @Override
    public void setStrPair(short id, String key, String value) {

    }

    @Override
    public void setPlainRef(short id, String key, String ref) {

    }

    @Override
    public void setQuadString(short addr, String key, String first, String second, String third) {

    }

    @Override
    public void setIndexedValue(int index, byte value) {

    }

    @Override
    public void setRangeField(short id, String addr, byte start, byte end) {

    }

    @Override
    public void setTextRef(short id, String name) {

    }

    @Override
    public void setRefText(short id, String key, String refName) {

    }

    @Override
    public void compareBytes(byte first, byte second) {

    }

    @Override
    public void setQuadRef(short addr, String key, byte first, byte second, byte third, byte fourth) {

    }

    @Override
    public void storeQuad(byte first, byte second, byte third, byte fourth) {

    }

    @Override
    public void setPartByte(short id, String key, byte part) {

    }

    @Override
    public void defineHandler(short op1, String op2, Hashtable op3, Hashtable op4, Hashtable op5) {

    }

    @Override
    public void pushPair(String left, String right) {

    }

    @Override
    public void setFieldByte(short code, String name, byte value) {

    }

    @Override
    public byte[] readPathBytes(short op, String path) {
        return null;
    }

    /**
     * There is no mapping from code to name; each of the 256 byte values gives null.
     */
    @Override
    public String byteToName(byte code) {
        return null;
    }

    @Override
    public void setPairField(short id, String key, byte first, byte second) {

    }

    @Override
    public void setFloatPair(short addr, String key, float value) {

    }

    @Override
    public void popScope(short addr) {

    }

    @Override
    public void setBytesField(short addr, byte[] b) {

    }

    @Override
    public String readFieldName(short id) {
        return null;
    }

    @Override
    public void setSlotFlag(short id, String key, byte flag) {

    }

    @Override
    public void setCodeByte(short id, String key, byte value) {

    }

    @Override
    public void opRecall() {

    }

    @Override
    public Object readMarkerValue() {
        return null;
    }

    @Override
    public void pushIntPair(int left, int right) {

    }

    @Override
    public void setFieldRef(short id, String name) {

    }

    @Override
    public String readFieldByName(short id, String name) {
        return null;
    }

    @Override
    public void opStop() {

    }

    @Override
    public Object readEmpty() {
        return null;
    }

    @Override
    public void pushSymbol(String name) {

    }

    /**
     * The index is neither range-checked nor used, so any byte, negative ones included, yields
     * null.
     */
    @Override
    public Object readRegister(byte index) {
        return null;
    }

    @Override
    public void setFlagRef(short addr, String key, boolean flag) {

    }

    @Override
    public void setNamedField(short id, String key) {

    }

    /**
     * As with pushInt, pushSmallInt and pushIntPair, the value is discarded and nothing is
     * recorded by this class.
     */
    @Override
    public void pushLong(long value) {

    }

}
