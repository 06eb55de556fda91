package app.synevel;

import app.util3.StringUtils2;

/**
 * Represents an individual pair of attribute identifier and value answers
 */
public class ReplyItem {

  /**
   * the ASID value
   */
  public short asid;

  /**
   * the RTXT value
   */
  public byte[] rtxt;

  /**
   * the ATYP value
   */
  public byte atyp;

  /**
   * the CKEY value
   */
  public byte ckey[];

  @Override
  public String toString() {
    // ckey and rtxt go through StringUtils2.toPrintable; atyp is rendered as its signed decimal
    // value, so byte values above 127 print as negative.
    return new StringBuffer().append("replyitem=[").
      append("ASID=").append(asid).append("; CKEY=").
      append(StringUtils2.bytesToArrayString(ckey)).append("; ATYP=").
      append(String.valueOf(atyp)).append("; RTXT=").
      append(StringUtils2.bytesToArrayString(rtxt)).append(']').
      toString();
  }
}
