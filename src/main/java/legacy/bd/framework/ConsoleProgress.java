package legacy.bd.framework;

/**
 * A {@link Progress} that prints to standard output: each text, and the percentage done each time
 * it passes one of the given number of equal steps.
 */
public class ConsoleProgress implements Progress {
    private final int steps;
    private int step = -1;

    public ConsoleProgress(int steps) {
        this.steps = steps;
    }

    @Override
    public void setText(String text) {
        System.out.println(text);
    }

    @Override
    public void setProgress(double progress) {
        int newStep = (int) (progress * steps);
        if (newStep != step) {
            step = newStep;
            System.out.println(Math.round(progress * 100) + "%");
        }
    }

    @Override
    public boolean isCancelled() {
        return false;
    }
}
