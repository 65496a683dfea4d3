/*
 * Posted by MovieView's key handler; it stops the video through the activity, then tells native
 * code the movie has completed.
 */
package com.talnetix.blazingsouls;

import com.talnetix.NativeCalls;

final class MovieKeyRunnable implements Runnable {
    final MovieView movieView;

    MovieKeyRunnable(MovieView movieView) {
        this.movieView = movieView;
    }

    @Override
    public final void run() {
        movieView.souls.stopVideo();
        NativeCalls.nativeMovieHasCompleted();
    }
}
