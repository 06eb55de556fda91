/*
 * Answers each style getter with a custom icon fetched by a fixed index from a
 * CustomizationManager. Plain getters pass one index to fetch. Flagged getters pass a base index
 * to fetchWith, which uses the next index when selected is true. An optional preload walks several
 * inclusive index ranges and throws away the results. A null manager makes every getter return
 * null.
 */
package app.customization;

import app.style.ValueProvider;

public class ResultMapper implements ValueProvider {

    public final CustomizationManager source;

    public ResultMapper(CustomizationManager source, boolean preload) {
        this.source = source;
        if (preload) {
            // read all icons up front
            prefetchRange((short) 1, (short) 0x22);
            prefetchRange((short) 0x32, (short) 0x36);
            prefetchRange((short) 0x3D, (short) 0x4C);
            prefetchRange((short) 0x50, (short) 0x61);
            prefetchRange((short) 0x1A9, (short) 0x1BA);
            prefetchRange((short) 0x1D6, (short) 0x1EF);
            prefetchRange((short) 0x320, (short) 0x323);
            prefetchRange((short) 0x384, (short) 0x389);
            // No getter in this class reads an index in this last range.
            prefetchRange((short) 0x1C2, (short) 0x1C6);
        }
    }

    @Override
    public Object getOptionA() {
        // Like every getter here, it relies on fetch, so it returns null when source is null.
        return fetch((short) 0x1B2);
    }

    @Override
    public Object getOptionB() {
        return fetch((short) 0x1AC);
    }

    @Override
    public Object getOptionC() {
        return fetch((short) 0x1AB);
    }

    @Override
    public Object getOptionD() {
        return fetch((short) 0x1BA);
    }

    @Override
    public Object getOptionE() {
        return fetch((short) 0x1B8);
    }

    @Override
    public Object getFlaggedOptionF(boolean selected) {
        // When selected is true, this fetches 0x16 instead of 0x15.
        return fetchWith((short) 0x15, selected);
    }

    @Override
    public Object getFlaggedOptionG(boolean selected) {
        // 80 is decimal, equal to 0x50, the start of the fourth prefetched range; selected gives
        // 0x51.
        return fetchWith((short) 80, selected);
    }

    @Override
    public Object getOptionH() {
        return fetch((short) 0x47);
    }

    @Override
    public Object getOptionI() {
        return fetch((short) 0x1DB);
    }

    @Override
    public Object getFlaggedOptionJ(boolean selected) {
        return fetchWith((short) 0x48, selected);
    }

    @Override
    public Object getOptionK() {
        return fetch((short) 0x386);
    }

    @Override
    public Object getOptionL() {
        return fetch((short) 0x1E5);
    }

    @Override
    public Object getOptionM() {
        return fetch((short) 0x1DD);
    }

    @Override
    public Object getFlaggedOptionN(boolean selected) {
        // Selected reads 0x1DA.
        return fetchWith((short) 0x1D9, selected);
    }

    @Override
    public Object getOptionO() {
        return fetch((short) 0x1AA);
    }

    @Override
    public Object getOptionP() {
        return fetch((short) 0x1E8);
    }

    @Override
    public Object getFlaggedOptionQ(boolean selected) {
        // Selected reads 0x323, the end of a prefetched range.
        return fetchWith((short) 0x322, selected);
    }

    @Override
    public Object getFlaggedOptionR(boolean selected) {
        // Selected reads 0x61, the last index of the 0x50 to 0x61 range.
        return fetchWith((short) 0x60, selected);
    }

    @Override
    public Object getFlaggedOptionS(boolean selected) {
        // Selected reads 0x385.
        return fetchWith((short) 0x384, selected);
    }

    @Override
    public Object getFlaggedOptionT(boolean selected) {
        return fetchWith((short) 0x3D, selected);
    }

    @Override
    public Object getFlaggedOptionU(boolean selected) {
        return fetchWith((short) 0x56, selected);
    }

    @Override
    public Object getOptionV() {
        return fetch((short) 0x1AD);
    }

    @Override
    public Object getOptionW() {
        return fetch((short) 0x1AF);
    }

    @Override
    public Object getFlaggedOptionX(boolean selected) {
        // Selected reads 0x1EF, the end of its prefetched range.
        return fetchWith((short) 0x1EE, selected);
    }

    @Override
    public Object getOptionY() {
        return fetch((short) 0x1A9);
    }

    @Override
    public Object getFlaggedOptionZ(boolean selected) {
        return fetchWith((short) 0x13, selected);
    }

    @Override
    public Object getFlaggedOptionLowerA(boolean selected) {
        return fetchWith((short) 0xB, selected);
    }

    @Override
    public Object getFlaggedOptionLowerAlt(boolean selected) {
        // Selected reads 0x12.
        return fetchWith((short) 0x11, selected);
    }

    @Override
    public Object getFlaggedOptionLowerB(boolean selected) {
        return fetchWith((short) 0x1DE, selected);
    }

    @Override
    public Object getFlaggedOptionLowerBAlt(boolean selected) {
        // Selected reads 0x22, the last index of the first prefetched range.
        return fetchWith((short) 0x21, selected);
    }

    @Override
    public Object getFlaggedOptionLowerC(boolean selected) {
        return fetchWith((short) 0x1E1, selected);
    }

    @Override
    public Object getFlaggedOptionLowerCAlt(boolean selected) {
        return fetchWith((short) 0x1D, selected);
    }

    @Override
    public Object getOptionLowerD() {
        return fetch((short) 0x4C);
    }

    @Override
    public Object getFlaggedOptionLowerDAlt(boolean selected) {
        return fetchWith((short) 0x1F, selected);
    }

    @Override
    public Object getOptionLowerE() {
        return fetch((short) 0x1B4);
    }

    @Override
    public Object getOptionLowerEAlt() {
        return fetch((short) 0x1B6);
    }

    @Override
    public Object getFlaggedOptionLowerF(boolean selected) {
        return fetchWith((short) 0x4A, selected);
    }

    @Override
    public Object getFlaggedOptionLowerFAlt(boolean selected) {
        return fetchWith((short) 0xF, selected);
    }

    @Override
    public Object getOptionLowerG() {
        return fetch((short) 0x1E0);
    }

    @Override
    public Object getOptionLowerGAlt() {
        return fetch((short) 0x1B9);
    }

    @Override
    public Object getFlaggedOptionLowerH(boolean selected) {
        return fetchWith((short) 0x320, selected);
    }

    @Override
    public Object getFlaggedOptionLowerHAlt(boolean selected) {
        return fetchWith((short) 0x54, selected);
    }

    @Override
    public Object getFlaggedOptionLowerI(boolean selected) {
        // Both 0x23 and its selected index 0x24 lie just past the first prefetched range, so they
        // are fetched only on demand.
        return fetchWith((short) 0x23, selected);
    }

    @Override
    public Object getFlaggedOptionLowerIAlt(boolean selected) {
        // 0x39 and 0x3A fall between the 0x32 to 0x36 and 0x3D to 0x4C ranges, so neither is
        // prefetched.
        return fetchWith((short) 0x39, selected);
    }

    @Override
    public Object getOptionLowerJ() {
        return fetch((short) 0x1B5);
    }

    @Override
    public Object getFlaggedOptionLowerJAlt(boolean selected) {
        return fetchWith((short) 0x5A, selected);
    }

    @Override
    public Object getFlaggedOptionLowerK(boolean selected) {
        // Selected reads 0x389, the end of its range.
        return fetchWith((short) 0x388, selected);
    }

    @Override
    public Object getOptionLowerKAlt() {
        return fetch((short) 0x1EB);
    }

    @Override
    public Object getOptionLowerL() {
        return fetch((short) 0x1AE);
    }

    @Override
    public Object getFlaggedOptionLowerLAlt(boolean selected) {
        return fetchWith((short) 0x1E9, selected);
    }

    @Override
    public Object getFlaggedOptionLowerM(boolean selected) {
        return fetchWith((short) 0x1D6, selected);
    }

    @Override
    public Object getOptionLowerMAlt() {
        return fetch((short) 0x1B1);
    }

    @Override
    public Object getFlaggedOptionLowerN(boolean selected) {
        return fetchWith((short) 0x1E3, selected);
    }

    @Override
    public Object getOptionLowerNAlt() {
        return fetch((short) 0x387);
    }

    @Override
    public Object getFlaggedOptionLowerO(boolean selected) {
        return fetchWith((short) 0x5C, selected);
    }

    @Override
    public Object getFlaggedOptionLowerOAlt(boolean selected) {
        return fetchWith((short) 0x19, selected);
    }

    @Override
    public Object getOptionLowerP() {
        return fetch((short) 0x1B7);
    }

    @Override
    public Object getFlaggedOptionLowerPAlt(boolean selected) {
        // 0x37 and 0x38 lie just past the 0x32 to 0x36 range, so neither is prefetched.
        return fetchWith((short) 0x37, selected);
    }

    @Override
    public Object getOptionLowerQ() {
        return fetch((short) 0x1DC);
    }

    @Override
    public Object getFlaggedOptionLowerQAlt(boolean selected) {
        return fetchWith((short) 0x52, selected);
    }

    @Override
    public Object getFlaggedOptionLowerR(boolean selected) {
        return fetchWith((short) 0x41, selected);
    }

    @Override
    public Object getFlaggedOptionLowerRAlt(boolean selected) {
        return fetchWith((short) 0x45, selected);
    }

    @Override
    public Object getFlaggedOptionLowerS(boolean selected) {
        return fetchWith((short) 0x3F, selected);
    }

    @Override
    public Object getOptionLowerSAlt() {
        return fetch((short) 0x1B0);
    }

    @Override
    public Object getOptionLowerT() {
        return fetch((short) 0x1D8);
    }

    @Override
    public Object getFlaggedOptionLowerTAlt(boolean selected) {
        return fetchWith((short) 0xD, selected);
    }

    @Override
    public Object getFlaggedOptionLowerU(boolean selected) {
        return fetchWith((short) 0x5E, selected);
    }

    @Override
    public Object getFlaggedOptionLowerV(boolean selected) {
        return fetchWith((short) 0x58, selected);
    }

    @Override
    public Object getFlaggedOptionLowerW(boolean selected) {
        return fetchWith((short) 0x1E6, selected);
    }

    @Override
    public Object getFlaggedOptionLowerX(boolean selected) {
        return fetchWith((short) 0x1B, selected);
    }

    @Override
    public Object getFlaggedOptionLowerY(boolean selected) {
        // 0x30 and 0x31 lie just before the 0x32 to 0x36 range, so neither is prefetched.
        return fetchWith((short) 0x30, selected);
    }

    @Override
    public Object getFlaggedOptionLowerZ(boolean selected) {
        // Selected reads 0x44.
        return fetchWith((short) 0x43, selected);
    }

    /**
     * A null source returns null, which makes every getter and the preload harmless without a
     * manager.
     */
    public final Object fetch(short index) {
        if (this.source == null)
            return null;
        else
            return this.source.getCustomIcon(index);
    }

    // the selected variant is stored at the next index
    public final Object fetchWith(short index, boolean selected) {
        // The index is widened to int, incremented and narrowed back to short. fetch then handles
        // the null-source case.
        if (selected)
            return fetch((short) (index + 1));
        // Apart from the index, this unselected branch does the same as fetch.
        if (this.source == null)
            return null;
        else
            return this.source.getCustomIcon(index);
    }

    public final void prefetchRange(short from, short to) {
        // The counter is recast to short on each step, to match the parameter types.
        for (short index = from; index <= to; index = (short) (index + 1)) {
            fetch(index);
        }
    }
}
