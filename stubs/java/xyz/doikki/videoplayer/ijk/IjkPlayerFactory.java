// Stand-in for IjkPlayerFactory of DKVideoPlayer's player-ijk module (xyz.doikki.videoplayer.ijk),
// which no registry serves (it needs the ijkplayer native libraries): it hands on to the served
// AndroidMediaPlayerFactory, so videos play through the system MediaPlayer.
package xyz.doikki.videoplayer.ijk;

import xyz.doikki.videoplayer.player.AndroidMediaPlayerFactory;

public class IjkPlayerFactory extends AndroidMediaPlayerFactory {
    public static IjkPlayerFactory create() {
        return new IjkPlayerFactory();
    }
}
