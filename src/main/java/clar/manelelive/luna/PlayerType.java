package clar.manelelive.luna;

/**
 * How remote tracks are played: streamed from their URL, or downloaded first. The ordinal is the
 * int sent in the "clar.manelelive.luna.extra.PLAYER_TYPE" extra, so STREAM is 0.
 */
public enum PlayerType
{
    STREAM,
    DOWNLOAD
}
