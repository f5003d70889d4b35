package se.drarefen.base.downloadbase;

/**
 * Builds a string that starts with a number and continues with numbers
 * prefixed by consecutive letters starting at 'a'.
 */
public final class CodeBuilder {
    protected final StringBuilder builder;
    protected int letter;

    public CodeBuilder(int init) {
        super();
        this.builder = new StringBuilder();
        this.builder.append(init);
        this.letter = 'a';
    }

    /**
     * Each call uses the next letter, so new CodeBuilder(5).append(12).append(3) gives "5a12b3"; a
     * 27th append writes '{', the char after 'z'.
     */
    public final CodeBuilder append(int i){
        this.builder.append((char)this.letter);
        this.builder.append(i);
        this.letter += 1;
        return this;
    }

    public final String toString() {
        return this.builder.toString();
    }
}
