/*
 * YouTube player listener that overrides nothing, so every player event is ignored.
 */
package com.branovio.seodang

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener

class PlayVideoYoutubeListener : AbstractYouTubePlayerListener()
