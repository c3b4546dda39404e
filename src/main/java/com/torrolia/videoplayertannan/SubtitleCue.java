/*
 * Holds one subtitle cue's number, its start and end times in hours, minutes and seconds, and its
 * text; two cues are equal when their start times match.
 */
package com.torrolia.videoplayertannan;

public class SubtitleCue {
    public int index;
    public int startHour, startMinute, startSecond;
    public int endHour, endMinute, endSecond;
    public String text;

    // a cue is found by its start second (VlcVideoActivity.findSubtitle)
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SubtitleCue)) {
            return false;
        }
        SubtitleCue cue = (SubtitleCue) o;
        return startHour == cue.startHour && startMinute == cue.startMinute && startSecond == cue.startSecond;
    }

    @Override
    public int hashCode() {
        // The start time in seconds, so equal cues hash alike; 1:02:03 gives (1*60+2)*60+3 = 3723.
        return (startHour * 60 + startMinute) * 60 + startSecond;
    }
}
