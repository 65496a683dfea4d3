package com.talnetix.blazingsouls;

import com.talnetix.NativeCalls;

final class MovieKeyRunnable implements Runnable {
    final MovieView movieView;

    MovieKeyRunnable(MovieView mc) {
        this.movieView = mc;
    }

    @Override
    public final void run() {
        movieView.souls.stopVideo();
        NativeCalls.nativeMovieHasCompleted();
    }
}
