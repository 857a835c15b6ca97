package app.palm

/**
 * Pure utility for score aggregation and the passing threshold.
 */
internal object ScoreUtils {

    /**
     * Average of the collected scores.
     * Returns null if list is empty.
     */
    fun averageScore(scores: ArrayList<Double>): Double? {
        if (scores.isEmpty()) return null
        // Example: [30.0, 50.0, 40.0] averages 40.0, which passes because the threshold is
        // inclusive.
        return scores.sum() / scores.size.toDouble()
    }

    /**
     * Whether a score reaches the passing threshold of 40.0.
     */
    fun isPassing(score: Double?): Boolean {
        // A null score, as from an empty list, never passes.
        if (score == null) return false
        val threshold = 40.0
        return score >= threshold
    }
}
