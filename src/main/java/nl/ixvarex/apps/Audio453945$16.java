package nl.ixvarex.apps;

    /**
     * Receives the result of loading the track info of a playlist
     * entry.
     */
    final class Audio453945$16 implements StreamInfoTask.Listener
    {
        final Audio453945 audio;
        final AudioItem item;

        Audio453945$16(Audio453945 audio, AudioItem i)
        {
            this.audio = audio;
            item = i;
        }

        @Override
        public final void onStreamInfo(StreamInfo streamInfo) {
            audio.showTrackInfo(item, streamInfo);
        }

        @Override
        public final void onPageFetched(String html, int responseCode) {
            // Only codes -3 and -1 store the fetched page in lastBadUrl. Any other code leaves it
            // unchanged.
            if (responseCode == -3
                    || responseCode == -1) {
                // Only these response codes keep the fetched page.
                audio.lastBadUrl = html;
            }
        }
    }
