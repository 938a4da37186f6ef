/*
 * Drives an optional JProgressBar from progress values and paints a percentage on it, with
 * time-remaining and total estimates. The number of decimals adapts to how often updates arrive:
 * updates less than 100 ms apart for over 500 ms drop one digit, and gaps longer than a second add
 * one back. Reaching the maximum, or being cancelled, clears the bar. Cancellation is a plain flag
 * set through setCanceled and reported as false from setProgressValue.
 */
package beldetia.marvin.view.swing;

import beldetia.common.util.MProgressMonitor;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.JProgressBar;

/*
 * does not apply to swing EDT threading conventions!!
 */
public class SpreadsheetProgressMonitor implements MProgressMonitor {
    protected boolean cancel = false;
    private JProgressBar bar = null;
    private int minimum = 0;
    private int maximum = 0;
    
    
    /**
     * Last scaled value accounted for. It is -1 after init or reset, so the next value always
     * counts as changed.
     */
    private int lastDisplayed;
    private long startTime;
    private long lastUpdateTime;
    private long fastWindowStart;
    private boolean fastWindow;
    /**
     * displayValue is the progress fraction times scale, and scaleDigits stays two less than the
     * scale's power of ten, because the percent multiplies by 100. For example, 1e9 gives 7
     * decimals and 100 gives 0. The scale ranges from 1e9 down to 10.
     */
    private long scale = 1000000000l;
    private int scaleDigits = 7;
    private boolean started;
    /**
     * Until the first text update at a steady scale, every call goes through the timing logic,
     * even with an unchanged value.
     */
    private boolean atFinalScale;
    
    private static final NumberFormat hours;
    private static final NumberFormat minutesPadded;
    private static final NumberFormat seconds = NumberFormat.getIntegerInstance(Locale.US);
    private static final NumberFormat minutesShort;
    static {
        seconds.setMinimumIntegerDigits(2);
        minutesPadded = NumberFormat.getIntegerInstance(Locale.US);
        minutesPadded.setMinimumIntegerDigits(2);
        hours = NumberFormat.getIntegerInstance(Locale.US);
        // Minutes are padded to two digits in the short form too, so 307 seconds formats as
        // "05:07".
        minutesShort = NumberFormat.getIntegerInstance(Locale.US);
        minutesShort.setMinimumIntegerDigits(2);
    }
    
    public SpreadsheetProgressMonitor(JProgressBar bar) {
        this.bar = bar;
    }
    
    @Override
    public void initProgressMonitor(String title, int minimum, int maximum) {
        lastDisplayed = -1;
        this.minimum = minimum;
        this.maximum = maximum;
        if (bar != null) {
            bar.setStringPainted(true);
            bar.setMinimum(minimum);
            bar.setMaximum(maximum);
        }
        started = false;
        atFinalScale = false;
        fastWindow = false;
        // Start time for the elapsed and estimated times.
        startTime = System.currentTimeMillis();
    }
    
    @Override
    public boolean setProgressValue(int value) {
        cancel = isCanceled();
        // Without a bar, only the cancel state is reported.
        if (bar == null) return ! cancel;
        
        bar.setValue(value);
        if ( ! started) bar.setString("");
        
        // Example: minimum 0, maximum 200, value 50 at scale 1e9 gives 250,000,000. The product is
        // computed as a long before dividing. An empty range counts as complete.
        int displayValue = (maximum > minimum) ? (int) (scale * (value - minimum) / (maximum - minimum)) : (int) scale;
        // skip the text update when nothing visible changed
        if ((displayValue != lastDisplayed) || ! atFinalScale) {
            long timeNow = System.currentTimeMillis();
            
            if (started) {
                long sinceLast = timeNow - lastUpdateTime;
                if (sinceLast < 100l && scale != 10l) {
                    // After more than 500 ms of rapid updates, one digit is dropped. lastDisplayed
                    // is divided to match the new scale and the text is left unchanged.
                    if (fastWindow && (timeNow - fastWindowStart) > 500) {
                        // do decrease
                        scaleDigits--;
                        scale /= 10l;
                        lastDisplayed /= 10;
                        fastWindow = false;
                        // don't update!!!
                    } else {
                        if ( ! fastWindow) {
                            fastWindow = true;
                            fastWindowStart = timeNow;
                        }
                        // don't update!!!
                        lastDisplayed = displayValue;
                        lastUpdateTime = timeNow;
                    }
                } else if (sinceLast > 1000l && scale != 1000000000l) {
                    // do increase
                    scaleDigits++;
                    scale *= 10l;
                    lastDisplayed /= 10;
                    
                    displayValue *= 10;
                    double fraction = (double) displayValue / scale;
                    String info = progressText(fraction, scaleDigits, timeNow);
                    bar.setString(info);
                    lastDisplayed = displayValue;
                    lastUpdateTime = timeNow;
                } else {
                    atFinalScale = true;
                    double fraction = (double) displayValue / scale;
                    String info = progressText(fraction, scaleDigits, timeNow);
                    bar.setString(info);
                    lastDisplayed = displayValue;
                    lastUpdateTime = timeNow;
                }
            } else {
                // The first call after init only records the value and the time.
                started = true;
                lastDisplayed = displayValue;
                lastUpdateTime = timeNow;
            }
        }
        if ((value == maximum) || cancel) {
            bar.setValue(0);
            bar.setString("");
            // The -1 makes the next run start from a fresh display.
            lastDisplayed = -1;
        }
        return !cancel;
    }
    
    
    public int getMaximum() {
        return maximum;
    }
    @Override
    public void setMaximum(int mx) {
        maximum = mx;
        if (bar != null) bar.setMaximum(mx);
    }
    
    public void setCanceled(boolean cancel) {
        this.cancel = cancel;
    }
    @Override
    public boolean isCanceled() {
        return this.cancel;
    }
    
    public MProgressMonitor getChild() { return null; }
    public int getLevel() { return 0; }
    public boolean isDialogVisible() { return false; }
    public MProgressMonitor newInstance() { return null; }
    
    
    
    
    private String progressText(double fraction, int digits, long timeNow) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(formatPercent(100 * fraction, digits));
        long elapsed = timeNow - startTime;
        // Total seconds are elapsed time divided by the fraction done. For example, 30000 ms at
        // 0.25 gives 120 s and an ETA of 90 s ("01:30", total "02:00"). At zero progress the
        // result is -1 and no times are shown.
        int timeTotal = fraction != 0 ? (int) Math.round(elapsed / (1000 * fraction)) : -1;
        if (timeTotal > 0) {
            if (fraction != 1) {
                buffer.append("  ETA: ");
                // When the total is an hour or more, both times use h:mm:ss so they line up.
                boolean showHours = timeTotal >= 3600;
                int elapsedSeconds = (int) (elapsed / 1000);
                int timeUntil = timeTotal - elapsedSeconds;
                buffer.append(formatTime(timeUntil, showHours));
                buffer.append("  (total ~ ");
                buffer.append(formatTime(timeTotal, showHours));
                buffer.append(')');
            } else {
                // At 100% only the total time is appended.
                buffer.append(' ');
                buffer.append(formatTime(timeTotal, false));
            }
        }
        return buffer.toString();
    }

    private static String formatPercent(double percent, int digits) {
        // Builds a pattern like "##0.00" for two digits, so 12.3456 becomes "12.35%". Zero or
        // negative digits give no fraction.
        StringBuffer buffer = new StringBuffer("##0");
        if (digits > 0) buffer.append('.');
        for (int i = 0; i < digits; i++) buffer.append('0');
        DecimalFormat format = new DecimalFormat(buffer.toString());
        return format.format(percent) + '%';
    }

    /*
     * Formats seconds as m:ss, or as h:mm:ss when hours are forced or the time is at least one hour.
     */
    public String formatTime(int time, boolean hours_necessary) {
        int totalTimeMinutes = time / 60;
        int timeSeconds = time - 60 * totalTimeMinutes;
        int timeHours = totalTimeMinutes / 60;
        if (!hours_necessary && time < 3600) {
            return minutesShort.format(totalTimeMinutes) + ":" + seconds.format(timeSeconds);
        } else {
            // Example: 3725 seconds gives "1:02:05".
            String minutes_str = minutesPadded.format(totalTimeMinutes % 60);
            String seconds_str = seconds.format(timeSeconds);
            return hours.format(timeHours) + ":" + minutes_str + ":" + seconds_str;
        }
    }

}
