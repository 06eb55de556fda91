/*
 * Parses a schema definition of the form "( name DESC '...' X-EXT ... )" into a name, an optional
 * description and a map of extensions, and keeps the trimmed text. The constructor walks the
 * string with a position index: inherited helpers skip spaces and read the name and the quoted
 * values, and each returns the index at which parsing resumes. Any syntax problem, such as an
 * empty string, a missing "(", an unknown token or a repeated element, throws DirectoryException.
 * Equality compares name, description and extensions, while the hash uses only the name.
 */
package ldap.schema;

import util.ChartBuilder;
import app.util.Newlines;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import ldap.DirectoryException;
import ldap.ResultStatus;

public final class SchemaDescription extends SchemaSyntax {

    /**
     * Trimmed input, returned unchanged by toString.
     */
    public final String definition;
    public final String name;
    public final String description;
    /**
     * Keys keep their original case and parse order, and the map is wrapped read-only once parsing
     * ends.
     */
    public final Map<String, String[]> extensions;

    public SchemaDescription(String definition)
            throws DirectoryException {
        ChartBuilder.ensureNotNull(definition);

        // The parameter is reassigned, so the empty check, the "(" check and the token loop all
        // see the trimmed text, and leading whitespace does not fail the paren check.
        this.definition = definition = definition.trim();


        final int defLength = definition.length();
        if (defLength == 0) {
            throw new DirectoryException(ResultStatus.INVALID_ATTRIBUTE_SYNTAX,
                    SchemaMessages.ERR_ATTRSYNTAX_DECODE_EMPTY.get());
        }

        if (definition.charAt(0) != '(') {
            throw new DirectoryException(ResultStatus.INVALID_ATTRIBUTE_SYNTAX,
                    SchemaMessages.ERR_ATTRSYNTAX_DECODE_NO_OPENING_PAREN.format(
                            definition));
        }


        // Parsing starts at index 1, just past the opening parenthesis.
        int pos = skipSpaces(definition, 1, defLength);


        final StringBuilder nameBuffer = new StringBuilder();
        pos = readName(definition, pos, defLength, nameBuffer);
        name = nameBuffer.toString();


        String desc = null;
        final LinkedHashMap<String, String[]> extensions =
                new LinkedHashMap<String, String[]>(
                        Newlines.mapCapacity(5));
        // Each pass reads one space-delimited token and lowercases it only for matching, so "desc"
        // and "DESC" are treated alike. The loop exits only through the ")" branch, and every
        // other unmatched token throws.
        while (true) {
            final int tokenStartPos = skipSpaces(definition, pos, defLength);
            pos = tokenStartPos;
            while ((pos < defLength) && (definition.charAt(pos) != ' ')) {
                pos++;
            }
            final String token = definition.substring(tokenStartPos, pos);
            final String tokenName = Newlines.toLowerCase(token);


            // The closing token must end the string. For example, ") x" leaves pos before the
            // space, which is less than the length, so it throws.
            if (tokenName.equals(")")) {
                if (pos < defLength) {
                    throw new DirectoryException(ResultStatus.INVALID_ATTRIBUTE_SYNTAX,
                            SchemaMessages.ERR_ATTRSYNTAX_DECODE_CLOSE_NOT_AT_END.format(
                                    definition));
                } else {
                    break;
                }
            } else if (tokenName.equals("desc")) {
                // A second DESC token throws instead of overwriting the first.
                if (desc == null) {
                    pos = skipSpaces(definition, pos, defLength);
                    final StringBuilder descBuffer = new StringBuilder();
                    pos = readQuotedString(definition, pos, defLength, token,
                            descBuffer);
                    desc = descBuffer.toString();
                } else {
                    throw new DirectoryException(ResultStatus.INVALID_ATTRIBUTE_SYNTAX,
                            SchemaMessages.ERR_ATTRSYNTAX_DECODE_MULTIPLE_DESC.format(
                                    definition));
                }
            } else if (tokenName.startsWith("x-")) {
                pos = skipSpaces(definition, pos, defLength);
                final ArrayList<String> valueList = new ArrayList<String>(5);
                pos = readQuotedStrings(definition, pos, defLength, token,
                        valueList);
                final String[] valueArray = new String[valueList.size()];
                valueList.toArray(valueArray);
                if (extensions.containsKey(token)) {
                    throw new DirectoryException(ResultStatus.INVALID_ATTRIBUTE_SYNTAX,
                            SchemaMessages.ERR_ATTRSYNTAX_DECODE_DUP_EXT.format(
                                    definition, token));
                } else {
                    extensions.put(token, valueArray);
                }
            } else {
                throw new DirectoryException(ResultStatus.INVALID_ATTRIBUTE_SYNTAX,
                        SchemaMessages.ERR_ATTRSYNTAX_DECODE_UNEXPECTED_TOKEN.format(
                                definition, token));
            }
        }

        // Stays null when no DESC token appeared.
        description = desc;
        this.extensions = Collections.unmodifiableMap(extensions);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        } else if (o == this) {
            return true;
        } else if (!(o instanceof SchemaDescription)) {
            return false;
        }

        final SchemaDescription schemaDescription = (SchemaDescription) o;
        // Names compare case-sensitively, and the description may be null on either side.
        return name.equals(schemaDescription.name)
                && Newlines.nullSafeEquals(description, schemaDescription.description)
                && extensionsEqual(extensions, schemaDescription.extensions);
    }

    @Override
    public int hashCode() {
        // Using only the name is consistent with equals, because equal objects always have equal
        // names.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return definition;
    }
}
