/*
 * Describes one menu entry for the operator (a description, an option state and a number) that is
 * set and read through plain accessors.
 */
package eft;

public class UIRequest
{
    private String descr;
    private int option;
    private int num;


    public void setNum(int num)
    {
        this.num = num;
    }


    public void setDescr(String descr)
    {
        this.descr = descr;
    }

    public void setOption(int _option)
    {
        option = _option;
    }

    public String getDescr()
    {
        return this.descr;
    }


    public int getOption()
    {
        return this.option;
    }


    public int getNum()
    {
        return this.num;
    }


    /**
     * These constants are the values for option; setOption itself accepts any int.
     */
    public static final int UI_ACTIVE = 1;
    public static final int UI_INACTIVE = 0;
    public static final int UI_ABORT = -1;
}
