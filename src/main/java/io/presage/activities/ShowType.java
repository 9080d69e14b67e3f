package io.presage.activities;

/**
 * When the video view shows: DIRECT at once, AUTO once the video is prepared, MANUAL when the
 * page calls PresageVideo.showView().
 */
enum ShowType
{
    AUTO, MANUAL, DIRECT
}
