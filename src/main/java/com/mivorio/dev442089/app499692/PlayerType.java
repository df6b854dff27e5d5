package com.mivorio.dev442089.app499692;

/** How the player gets its audio; STREAM.ordinal() is the 0 sent as PLAYER_TYPE. */
public enum PlayerType { STREAM, LOCAL }
