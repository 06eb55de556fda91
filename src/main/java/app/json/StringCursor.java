package app.json;

public final class StringCursor {
    public String string;
    public int start;
    public int end;
    public int position;

    public StringCursor(String text) {
        int length = text.length();
        this.string = text;
        if (length < 0 || length > text.length()) {
            throw new IllegalArgumentException("Invalid substring range");
        }

        if (!(length >= 0)) {
            throw new IllegalArgumentException("Invalid position");
        } else {
            this.start = 0;
            this.end = length;
            this.position = 0;
        }
    }

    public char next() {
        if (this.position < this.end - 1) {
            return string.charAt(++this.position);
        } else {
            this.position = this.end;
            return '\uffff';
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof StringCursor)) {
            return false;
        } else {
            StringCursor other = ((StringCursor) o);
            // Comparing hashes is only a shortcut; equal cursors always have equal hashes, because
            // hashCode uses the same four fields.
            if (this.hashCode() != other.hashCode()) {
                return false;
            } else if (!this.string.equals(other.string)) {
                return false;
            } else if (this.position != other.position) {
                return false;
            } else if (this.start != other.start) {
                return false;
            } else {
                return this.end == other.end;
            }
        }
    }

    @Override
    public int hashCode() {
        return this.string.hashCode() ^ this.position ^ this.start ^ this.end;
    }
}
