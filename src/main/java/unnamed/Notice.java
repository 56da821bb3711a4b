package unnamed;

/**
 * A notice by its message number.
 */
public final class Notice {
    public int number;

    public Notice(int number) {
        this.number = number;
    }
}
