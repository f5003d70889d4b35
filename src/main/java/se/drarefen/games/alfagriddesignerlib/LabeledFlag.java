/*
 * Holds a text label with an on/off flag, both changeable after construction, and supports copying
 * and label-based comparison.
 */
package se.drarefen.games.alfagriddesignerlib;

public final class LabeledFlag
    implements Cloneable
{

    public LabeledFlag(String s, boolean flag)
    {
        label = s;
        this.flag = flag;
    }

    public final String getLabel()
    {
        return label;
    }

    public final void setLabel(String s)
    {
        label = s;
    }

    public final void setFlag(boolean flag)
    {
        this.flag = flag;
    }

    public final boolean getFlag()
    {
        return flag;
    }

    /**
     * Object.clone makes a field-by-field copy, so the clone shares the same label String and
     * starts with the flag value the source has at that moment.
     */
    protected final Object clone()
        throws CloneNotSupportedException
    {
        return super.clone();
    }

    // Equality is decided by the label alone; the flag is ignored.
    public final boolean equals(Object obj)
    {
        boolean result = false;
        if(obj != null)
            if(obj == this)
            {
                result = true;
            } else
            {
                if(obj instanceof LabeledFlag)
                {
                    LabeledFlag other = (LabeledFlag)obj;
                    // String equality is exact and case-sensitive, so labels "A" and "a" make two
                    // LabeledFlag objects unequal.
                    result = label.equals(other.label);
                }
            }
        return result;
    }

    protected String label;
    protected boolean flag;
}
