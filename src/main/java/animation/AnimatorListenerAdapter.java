/*
 * Gives empty repeat and start callbacks, leaving cancel and end to subclasses.
 */
package animation;

public abstract class AnimatorListenerAdapter implements Animator.AnimatorListener {

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

}
