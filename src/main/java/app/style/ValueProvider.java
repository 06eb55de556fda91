package app.style;

/**
 * Each getter that takes a flag returns the variant for the enabled or disabled state.
 */
public interface ValueProvider {

    /**
     * Results are typed Object, so callers cast them to whatever the implementation returns.
     */
    Object getOptionA();

    Object getOptionB();

    Object getOptionC();

    Object getOptionD();

    Object getOptionE();

    Object getFlaggedOptionF(boolean selected);

    Object getFlaggedOptionG(boolean selected);

    Object getOptionH();

    Object getOptionI();

    Object getFlaggedOptionJ(boolean selected);

    Object getOptionK();

    Object getOptionL();

    Object getOptionM();

    Object getFlaggedOptionN(boolean selected);

    Object getOptionO();

    Object getOptionP();

    Object getFlaggedOptionQ(boolean selected);

    Object getFlaggedOptionR(boolean selected);

    Object getFlaggedOptionS(boolean selected);

    Object getFlaggedOptionT(boolean selected);

    Object getFlaggedOptionU(boolean selected);

    Object getOptionV();

    Object getOptionW();

    Object getFlaggedOptionX(boolean selected);

    Object getOptionY();

    Object getFlaggedOptionZ(boolean selected);

    Object getFlaggedOptionLowerA(boolean selected);

    Object getFlaggedOptionLowerAlt(boolean selected);

    Object getFlaggedOptionLowerB(boolean selected);

    Object getFlaggedOptionLowerBAlt(boolean selected);

    Object getFlaggedOptionLowerC(boolean selected);

    Object getFlaggedOptionLowerCAlt(boolean selected);

    Object getOptionLowerD();

    Object getFlaggedOptionLowerDAlt(boolean selected);

    Object getOptionLowerE();

    Object getOptionLowerEAlt();

    Object getFlaggedOptionLowerF(boolean selected);

    Object getFlaggedOptionLowerFAlt(boolean selected);

    Object getOptionLowerG();

    Object getOptionLowerGAlt();

    Object getFlaggedOptionLowerH(boolean selected);

    Object getFlaggedOptionLowerHAlt(boolean selected);

    Object getFlaggedOptionLowerI(boolean selected);

    Object getFlaggedOptionLowerIAlt(boolean selected);

    Object getOptionLowerJ();

    Object getFlaggedOptionLowerJAlt(boolean selected);

    Object getFlaggedOptionLowerK(boolean selected);

    Object getOptionLowerKAlt();

    Object getOptionLowerL();

    Object getFlaggedOptionLowerLAlt(boolean selected);

    Object getFlaggedOptionLowerM(boolean selected);

    Object getOptionLowerMAlt();

    Object getFlaggedOptionLowerN(boolean selected);

    Object getOptionLowerNAlt();

    Object getFlaggedOptionLowerO(boolean selected);

    Object getFlaggedOptionLowerOAlt(boolean selected);

    Object getOptionLowerP();

    Object getFlaggedOptionLowerPAlt(boolean selected);

    Object getOptionLowerQ();

    Object getFlaggedOptionLowerQAlt(boolean selected);

    Object getFlaggedOptionLowerR(boolean selected);

    Object getFlaggedOptionLowerRAlt(boolean selected);

    Object getFlaggedOptionLowerS(boolean selected);

    Object getOptionLowerSAlt();

    Object getOptionLowerT();

    Object getFlaggedOptionLowerTAlt(boolean selected);

    Object getFlaggedOptionLowerU(boolean selected);

    Object getFlaggedOptionLowerV(boolean selected);

    Object getFlaggedOptionLowerW(boolean selected);

    Object getFlaggedOptionLowerX(boolean selected);

    Object getFlaggedOptionLowerY(boolean selected);

    Object getFlaggedOptionLowerZ(boolean selected);
}
