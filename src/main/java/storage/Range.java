package storage;

/**
 * The Hilbert codes from begin to end, both included.
 */
public class Range {
    private final Code begin;
    private final Code end;

    public Range(Code begin, Code end) {
        this.begin = begin;
        this.end = end;
    }

    public Code getBegin() {
        return begin;
    }

    public Code getEnd() {
        return end;
    }
}
