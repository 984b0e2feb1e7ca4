package nl.ixvarex.apps;

    // Receives the result of loading the track info of a playlist
    // entry.
    final class Audio435548$16 implements StreamInfoTask.Listener {
    	final Audio435548 audio;
    	final AudioItem item;

    	Audio435548$16(Audio435548 audio, AudioItem i)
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
    		// Only codes -3 and -1 store the fetched page. Any other code leaves lastFetchedHtml
    		// unchanged.
    		if( responseCode == -3 || responseCode == -1 ) {
    			// Only these response codes keep the fetched page.
    			audio.lastFetchedHtml = html;
    		}
    	}
    }
