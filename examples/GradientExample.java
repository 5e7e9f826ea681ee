/*
 * Prints the gradient-coloured form of the first command-line argument.
 */
import com.welnetra.iridiumcolorapi.patterns.GradientPattern;

public class GradientExample {

    public static void main(String[] args) {
        System.out.println(new GradientPattern().process(args[0]));
    }
}
