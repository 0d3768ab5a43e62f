/*
 * An immutable state machine for media progress: each call takes the current clock time and
 * returns the next state. The furthest position reached is reported through updateViewProgress
 * when a playing state pauses or a running state stops. Playing derives its position from elapsed
 * clock time, Paused holds a fixed position, and Stopped ignores every call.
 */
package com.welredor.android

/**
 * Playback state of a tracked medium. Positions are in milliseconds; maxPosition is the furthest
 * point reached. pause and stop report the maximum through updateViewProgress.
 */
sealed class MediaState {
    abstract fun resume(positionMs: Long?, currentTime: Long, updateViewProgress: (Long) -> Unit): MediaState

    abstract fun pause(currentTime: Long, updateViewProgress: (Long) -> Unit): MediaState

    abstract fun stop(currentTime: Long, updateViewProgress: (Long) -> Unit): MediaState

    sealed class Running : MediaState() {

        data class Paused(val position: Long, val maxPosition: Long) : Running() {
            override fun resume(positionMs: Long?, currentTime: Long, updateViewProgress: (Long) -> Unit): MediaState =
                Playing(positionMs ?: position, currentTime, maxPosition)

            /**
             * Already paused, so it returns the same state with no report.
             */
            override fun pause(currentTime: Long, updateViewProgress: (Long) -> Unit): MediaState = this

            override fun stop(currentTime: Long, updateViewProgress: (Long) -> Unit): MediaState {
                updateViewProgress(maxPosition)
                return Stopped
            }
        }

        /** Playing since currentTime startTime, from startPosition. */
        data class Playing(val startPosition: Long, val startTime: Long, val maxPosition: Long) : Running() {
            /**
             * Assumes 1x playback, with both times in ms. Example: Playing(10000, 1000, 0) paused
             * at 4000 reaches position 13000, reports 13000 and returns Paused(13000, 13000).
             */
            private fun position(currentTime: Long) = startPosition + (currentTime - startTime)

            override fun resume(positionMs: Long?, currentTime: Long, updateViewProgress: (Long) -> Unit): MediaState {
                val position = position(currentTime)
                // A seek through positionMs restarts from that position while the max keeps the
                // furthest point reached. In the example above, resume(5000) at 6000 gives
                // Playing(5000, 6000, 13000), and nothing is reported.
                return Playing(positionMs ?: position, currentTime, maxOf(maxPosition, position))
            }

            override fun pause(currentTime: Long, updateViewProgress: (Long) -> Unit): MediaState {
                val position = position(currentTime)
                val max = maxOf(maxPosition, position)
                updateViewProgress(max)
                return Paused(position, max)
            }

            override fun stop(currentTime: Long, updateViewProgress: (Long) -> Unit): MediaState {
                // Stopping at 7000 from Playing(5000, 6000, 13000) reaches position 6000, but the
                // max of 13000 is what gets reported.
                updateViewProgress(maxOf(maxPosition, position(currentTime)))
                return Stopped
            }
        }
    }

    /** Final: nothing changes after a stop. */
    object Stopped : MediaState() {
        override fun resume(positionMs: Long?, currentTime: Long, updateViewProgress: (Long) -> Unit): MediaState = this

        override fun pause(currentTime: Long, updateViewProgress: (Long) -> Unit): MediaState = this

        override fun stop(currentTime: Long, updateViewProgress: (Long) -> Unit): MediaState = this
    }
}
