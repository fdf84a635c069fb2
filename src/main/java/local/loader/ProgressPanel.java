/*
 * An AWT panel that draws a centred progress bar with a status message. setProgress draws at once
 * through a fresh Graphics from getGraphics, while paint and update fill the background and redraw
 * the stored message and progress, so the bar reappears after a resize or repaint.
 */
package local.loader;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Panel;

@SuppressWarnings({"serial","deprecation"})
public final class ProgressPanel extends Panel {
    // The colour of the bar outline and of its filled part.
    private static final Color barColor = new Color(140, 17, 17);
    private final Color backgroundColor;
    private Graphics2D graphics = null;
    private String message = null;
    private int progress = 0;

    public ProgressPanel(Color background) {
        this.backgroundColor = background;
    }

    private void redraw(Graphics2D graphics2D) {
        drawProgress(graphics2D, this.message, this.progress, true);
    }

    public final void setProgress(String message, int progress) {
        drawProgress(null, message, progress, false);
    }

    // Each call replaces the cached Graphics before drawing; a null message draws nothing and
    // leaves the stored state unchanged.
    private void drawProgress(Graphics2D g, String message, int progress, boolean fillBackground) {
        ensureGraphics();
        if (g == null) {
            g = this.graphics;
        }
        if (message == null) {
            return;
        }
        this.message = message;
        this.progress = progress;
        int height = this.getHeight();
        int width = this.getWidth();
        if (fillBackground) {
            g.setColor(this.backgroundColor);
            g.fillRect(0, 0, width, this.getHeight());
        }
        Font font = new Font("Arial", Font.BOLD, 12);
        FontMetrics fontMetrics = g.getFontMetrics(font);
        // The bar sits about 18 pixels above the vertical centre, e.g. a 503-high panel gives 251
        // - 11 - 7 = 233, and the outline starts one pixel lower.
        int marginBasicY = height / 2 - 11 - 7;
        int marginFactor = 3;
        int barTotalWidth = 301;
        // Three pixels per percent, so 100 fills 300 pixels of the 301-wide outline; the black
        // rectangle after the fill clears whatever was left from a higher earlier value.
        int barWidth = progress * 3;

        g.setColor(barColor);
        g.drawRect(width / 2 - 151 - marginFactor, marginBasicY + 1 , barTotalWidth, 36);
        g.fillRect(width / 2 - 150 - marginFactor, marginBasicY + 2, barWidth + 1, 34);
        g.setColor(Color.BLACK);
        g.fillRect(width / 2 - 150 - marginFactor + (barWidth), marginBasicY + 2, barTotalWidth - 1 - (barWidth), 35);
        g.setFont(font);
        g.setColor(Color.WHITE);
        g.drawString(message, (width - fontMetrics.stringWidth(message)) / 2 - marginFactor, marginBasicY + 23);
    }

    // Loops in 2 ms sleeps until getGraphics returns non-null, which it does not do while the
    // panel is not displayable.
    private void ensureGraphics() {
        if (this.graphics != null) this.graphics.dispose();
        do {
            this.graphics = (Graphics2D)this.getGraphics();
            if (this.graphics == null) {
                ProgressPanel.pause();
            }
        } while (this.graphics == null);
    }

    private static void pause() {
        try {
            Thread.sleep(2L);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        this.redraw((Graphics2D)graphics);
    }

    @Override
    public final void update(Graphics graphics) {
        this.redraw((Graphics2D)graphics);
    }
}
