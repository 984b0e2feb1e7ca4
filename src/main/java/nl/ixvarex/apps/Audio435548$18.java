package nl.ixvarex.apps;

    /*
     * Shows the track info of a playlist entry using only the
     * entry's own title and description.
     */
    final class Audio435548$18 implements Runnable {
    	final Audio435548 audio;
    	final AudioItem item;

    	Audio435548$18(Audio435548 audio, AudioItem i) {
    		this.audio = audio;
    		item = i;
    	}

    	@Override
    	public final void run() {
    		audio.removeDialog(3);

    		audio.resetTrackInfo();
    		// Here prepareTrackInfo runs before the fields are filled, the opposite order from the
    		// TrackInfoCallback path.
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
