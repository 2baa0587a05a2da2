/*
 * Smooths a float stream as a moving average of the four latest inputs, held in a ring buffer.
 */
package alrevia.NDKGLLiveWallpaper;

public class DigitalFilter
{
    private final int entries = 4;
    private float[] data = new float[entries];

    private int entriesAvailable = 0;
    private int position = 0;

    public DigitalFilter()
    {
    }
        
    public float Filter(float value)
    {
        float result=0;

        data[position++] = value;
        if (position >= entries)
            position = 0;

        if (entriesAvailable < entries)
            entriesAvailable++;

        for (int run=0; run < entriesAvailable; run++)
            result+=data[run];

        // Until four values have arrived, divides only by those received: inputs 10 then 20 return
        // 10, then 15.
        return result / entriesAvailable;
    }
}
