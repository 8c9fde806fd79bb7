package com.beldavel.LLSocialGPGS.util;

/**
 * The permissions a game asks for. The game passes their index, so the order is part of the
 * contract: 0 = Profile, 1 = DriveAppFolder, 2 = GamesLite.
 */
public enum LLGooglePermission {
	Profile,
	DriveAppFolder,
	GamesLite
}
