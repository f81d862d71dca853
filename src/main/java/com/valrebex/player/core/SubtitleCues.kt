package com.valrebex.player.core

import java.io.File
import java.net.URL

/**
 * The cues of a WebVTT or SubRip file: the text to show from [Cue.start] to [Cue.end], in
 * milliseconds.
 */
internal class SubtitleCues(val cues: List<Cue>) {

    /**
     * Start inclusive, end exclusive: a cue from 1000 to 2000 shows at 1999 but not at 2000.
     */
    class Cue(val start: Long, val end: Long, val text: String)

    /** The text of the cues showing at [timecode], one per line; empty when none is. */
    fun textAt(timecode: Long): String =
        cues.filter { timecode >= it.start && timecode < it.end }.joinToString("\n") { it.text }

    companion object {
        /**
         * Hours optional and a comma or dot before the fraction, so SRT "00:01:02,500" and VTT
         * "01:02.500" both match.
         */
        private val TIMING = Regex("""((?:\d+:)?\d+:\d+[.,]\d+)\s+-->\s+((?:\d+:)?\d+:\d+[.,]\d+)""")
        /**
         * Styling tags such as <i> are stripped from cue text.
         */
        private val TAGS = Regex("<[^>]+>")

        /** Reads the track's file or URL; blocking, so it runs off the main thread. */
        fun load(track: TextTrack): SubtitleCues {
            // A leading slash marks a local file path; anything else is read as a URL.
            val text = if (track.url.startsWith("/")) File(track.url).readText() else URL(track.url).readText()
            return parse(text)
        }

        fun parse(text: String): SubtitleCues {
            val cues = mutableListOf<Cue>()
            // A cue is a block of lines with a timing line; the lines after it are its text.
            text.replace("\r\n", "\n").split(Regex("\n\\s*\n")).forEach { block ->
                val lines = block.trim().lines()
                // Lines before the timing, like an SRT number or a VTT cue id, are skipped; blocks
                // with no timing, like the WEBVTT header, are dropped.
                val timingIndex = lines.indexOfFirst { TIMING.containsMatchIn(it) }
                if (timingIndex < 0) return@forEach
                val match = TIMING.find(lines[timingIndex]) ?: return@forEach
                val cueText = lines.drop(timingIndex + 1).joinToString("\n").replace(TAGS, "").trim()
                // Cues whose text is empty after stripping tags are dropped.
                if (cueText.isNotEmpty()) {
                    cues.add(Cue(toMillis(match.groupValues[1]), toMillis(match.groupValues[2]), cueText))
                }
            }
            return SubtitleCues(cues)
        }

        private fun toMillis(time: String): Long {
            val parts = time.replace(',', '.').split(':')
            val seconds = parts.last().toDouble()
            val minutes = parts[parts.size - 2].toLong()
            val hours = if (parts.size > 2) parts[0].toLong() else 0L
            // "01:02:03,450" gives (1*3600 + 2*60)*1000 + 3450 = 3723450 ms.
            return (hours * 3600 + minutes * 60) * 1000 + (seconds * 1000).toLong()
        }
    }
}
