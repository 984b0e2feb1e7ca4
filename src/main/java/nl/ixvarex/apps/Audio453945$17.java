package nl.ixvarex.apps;

    /**
     * Method called when a track info item has been obtained.
     */
    final class Audio453945$17 implements TrackInfoCallback
    {
        final Audio453945 audio;
        final AudioItem item;

        Audio453945$17(Audio453945 audio, AudioItem i) {
            this.audio = audio;
            item = i;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            audio.removeDialog(3);

            // Reset comes first so nothing from an earlier track survives. Every shown field is
            // then assigned again.
            audio.resetTrackInfo();

            audio.trackInfoTitle = item.title;
            // A null result still opens the dialog, with artist, album and year left empty.
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;

            audio.updateTrackInfoViews();

            audio.showingTrackInfo = true;
            // Here prepareTrackInfo runs after the fields are filled, unlike the runnable path.
            audio.prepareTrackInfo();
            audio.showDialog(2);
        }
    }
