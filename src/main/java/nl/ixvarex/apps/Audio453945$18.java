package nl.ixvarex.apps;

    /**
     * Shows the track info of a playlist entry using only the
     * entry's own title and description.
     */
    final class Audio453945$18 implements Runnable
    {
        final Audio453945 audio;
        final AudioItem item;

        Audio453945$18(Audio453945 audio, AudioItem i) {
            this.audio = audio;
            item = i;
        }

        @Override
        public final void run() {
            audio.removeDialog(3);

            // Reset and prepareTrackInfo both run before the fields are filled, the opposite order
            // from the TrackInfoCallback path.
            audio.resetTrackInfo();
            audio.prepareTrackInfo();

            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;

            audio.updateTrackInfoViews();

            // Set before showDialog(2), as in the callback path.
            audio.showingTrackInfo = true;

            audio.showDialog(2);
        }
    }
