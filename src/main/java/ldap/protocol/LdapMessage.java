/*
 * Builds LDAP messages for sending and decodes received ones. writeTo encodes a message as a
 * sequence of message id, the operation's own encoding and an optional controls element.
 * readResponse reads one message from an AsnReader and picks a decoder from the operation type
 * byte. It rejects request types, and it turns read and decode failures into LdapException with a
 * result code that depends on where and how the failure happened.
 */
package ldap.protocol;

import ldap.schema.EntrySchema;

import app.util.DebugLog;
import app.util.Newlines;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import ldap.asn1.AsnBuffer;
import ldap.asn1.AsnElement;
import ldap.asn1.AsnReader;
import ldap.asn1.AsnReaderSequence;
import ldap.asn1.AsnSequence;

import ldap.core.CompareResponse;
import ldap.LdapException;
import ldap.core.MessageControl;
import ldap.core.ResponseDecoder;
import ldap.core.ResultCode;
import ldap.core.ResultResponse;

/**
 * An LDAP message: a message ID, a protocol operation and optional controls.
 */
public final class LdapMessage implements Serializable
{

  public final int messageId;

  public final ProtocolOp protocolOp;

  public final List<MessageControl> controls;

  public LdapMessage(
          final int messageId,
          final ProtocolOp protocolOp,
          final MessageControl... controls
  )
  {
    this.messageId = messageId;
    this.protocolOp = protocolOp;
    if (controls == null)
    {
      // A null varargs array becomes an empty list, so controls is never null and writeTo and
      // toString can check isEmpty.
      this.controls = Collections.emptyList();
    }
    else
    {
      // Arrays.asList wraps the caller's array without copying it, so the list is read-only but
      // still backed by that array.
      this.controls = Collections.unmodifiableList(Arrays.asList(controls));
    }
  }

  public static ControlsHolder readResponse(
          final AsnReader reader,
          final boolean skipElement,
          final EntrySchema schema)
          throws LdapException
  {
    final AsnReaderSequence element;
    try
    {
      // While the message start is awaited, initial timeouts are not ignored; the body below is
      // read with both flags set from skipElement.
      reader.ignoreInitialTimeout = false;
      reader.ignoreSubsequentTimeout = skipElement;
      element = reader.beginSequence();
    }
    catch (final IOException ioe)
    {
      final ResultCode resultCode;
      if (ioe instanceof SocketTimeoutException)
      {
        // A timeout while awaiting the message becomes TIMEOUT without logging; any other I/O
        // failure is logged and becomes CONNECTION_ERROR.
        resultCode = ResultCode.TIMEOUT;
      }
      else
      {
        DebugLog.logException(ioe);
        resultCode = ResultCode.CONNECTION_ERROR;
      }

      final String message =
              ProtocolMessages.ERR_MESSAGE_IO_ERROR.get(Newlines.getExceptionMessage(ioe));
      throw new LdapException(resultCode, message, ioe);
    }
    catch (final Exception e2)
    {
      DebugLog.logException(e2);
      final String message =
              ProtocolMessages.ERR_MESSAGE_CANNOT_DECODE.get(Newlines.getExceptionMessage(e2));
      throw new LdapException(ResultCode.DECODING_ERROR,
              message, e2);
    }

    if (element == null)
    {
      // A null from beginSequence is returned as is, so callers must handle null before decoding
      // anything.
      return null;
    }

    try
    {
      reader.ignoreInitialTimeout = skipElement;
      reader.ignoreSubsequentTimeout = skipElement;
      // The integer read first is the message id, which every decoder receives; the next byte is
      // then taken as the operation type.
      final int typeID = reader.readInteger();
      final byte type = (byte) reader.peek();
      switch (type)
      {
        // operation types that are not responses
        case 66:
        case 74:
        case 80:
        case 96:
        case 99:
        case 102:
        case 104:
        case 108:
        case 110:
        case 119:
        {
          // Tags of request operations are rejected as DECODING_ERROR, with the tag shown in hex.
          final String message =
                  ProtocolMessages.ERR_MESSAGE_PROTOCOL_OP_TYPE_NOT_RESPONSE.get(
                          Newlines.toHex(type));
          throw new LdapException(ResultCode.DECODING_ERROR,
                  message);
        }

        case (byte) 0x61:
          return ResponseDecoder.decodeBindResponse(typeID, element, reader);

        case (byte) 0x64:
          return ResponseDecoder.decodeSearchEntry(typeID,
                  element, reader, schema);
        case (byte) 0x65:
          return ResponseDecoder.decodeSearchDone(typeID,
                  element, reader);

        case (byte) 0x67:
        case (byte) 0x69:
        case (byte) 0x6B:
        case (byte) 0x6D:
          return ResultResponse.decode(typeID, element, reader);

        case (byte) 0x6F:
          // Compare results decode like the generic result types above and are then wrapped in
          // CompareResponse.
          final ResultResponse keyBoxResponse = ResultResponse.decode(typeID, element, reader);
          return new CompareResponse(keyBoxResponse);

        case (byte) 0x73:
          return ResponseDecoder.decodeSearchReference(typeID,
                  element, reader);

        case (byte) 0x78:
          return ResponseDecoder.decodeExtendedResponse(typeID,
                  element, reader);

        case (byte) 0x79:
          return ResponseDecoder.decodeIntermediateResponse(typeID,
                  element, reader);

        default:
        {
          final String message =
                  ProtocolMessages.ERR_MESSAGE_INVALID_PROTOCOL_OP_TYPE.get(
                          Newlines.toHex(type));
          throw new LdapException(ResultCode.DECODING_ERROR,
                  message);
        }
      }
    }
    catch (final LdapException le)
    {
      DebugLog.logException(le);
      // LdapExceptions thrown by the decoders or the switch are logged and rethrown unchanged, so
      // the catches below do not rewrap them.
      throw le;
    }
    catch (final IOException ioe)
    {
      DebugLog.logException(ioe);
      final String message;

      // SocketTimeoutException extends InterruptedIOException, so any interrupted read inside the
      // body is reported as DECODING_ERROR.
      if ((ioe instanceof SocketTimeoutException)
              || (ioe instanceof InterruptedIOException))
      {
        // thrown without the cause
        message = ProtocolMessages.ERR_MESSAGE_CANNOT_DECODE.get(
                Newlines.getExceptionMessage(ioe));
        throw new LdapException(ResultCode.DECODING_ERROR, message);
      }
      else
      {
        message =
                ProtocolMessages.ERR_MESSAGE_IO_ERROR.get(Newlines.getExceptionMessage(ioe));
        throw new LdapException(ResultCode.CONNECTION_ERROR, message, ioe);
      }
    }
    catch (final Exception e2)
    {
      DebugLog.logException(e2);
      final String message =
              ProtocolMessages.ERR_MESSAGE_CANNOT_DECODE.get(Newlines.getExceptionMessage(e2));
      throw new LdapException(ResultCode.DECODING_ERROR,
              message, e2);
    }
  }

  public void writeTo(
          final AsnBuffer writer)
  {
    // The outer sequence must close last, after the id, the operation and the controls have been
    // written.
    final AsnSequence seq = writer.beginSequence();
    // messageId
    writer.addInteger((byte) 0x02, messageId);
    // protocol op
    protocolOp.encode(writer);
    // controls
    if (!controls.isEmpty())
    {
      // The controls element is left out entirely when the list is empty.
      final AsnSequence controlsSequence = writer
              .beginTypedSequence((byte) 0xA0);
      for (final MessageControl control : controls)
      {
        // A null control throws NullPointerException here and stops the encoding.
        Objects.requireNonNull(control);

        final AsnSequence controlSequence = writer.beginSequence();
        // controlType & Critical
        writer
                .addOctetString((byte) 0x04, control.oid);
        // The criticality boolean is written only when true; a non-critical control carries just
        // its OID and optional value.
        if (control.critical)
        {
          writer.addBoolean((byte) 0x01, true);
        }

        // controlValue
        final AsnElement controlValue = control.value;
        if (controlValue != null)
        {
          // The control value is written as an octet string holding the value bytes of the ASN.1
          // element.
          writer.addValue((byte) 0x04, controlValue.getValue());
        }
        controlSequence.end();
      }
      controlsSequence.end();
    }
    seq.end();
  }

  public String toString()
  {
    final StringBuilder buffer = new StringBuilder();
    // For example, message 3 abandoning id 2 with no controls prints "LDAPMessage(msgID=3,
    // protocolOp=AbandonRequestProtocolOp(idToAbandon=2))".
    buffer.append("LDAPMessage(msgID=");
    buffer.append(messageId);
    buffer.append(", protocolOp=");
    protocolOp.appendTo(buffer);
    if (!controls.isEmpty())
    {
      final Iterator<MessageControl> iterator =
              controls.iterator();
      buffer.append(", controls={");
      while (iterator.hasNext())
      {
        iterator.next().appendTo(buffer);
        if (iterator.hasNext())
        {
          buffer.append(',');
        }
      }

      buffer.append('}');
    }
    buffer.append(')');
    return buffer.toString();
  }
}
