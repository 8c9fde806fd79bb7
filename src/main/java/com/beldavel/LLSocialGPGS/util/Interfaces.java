package com.beldavel.LLSocialGPGS.util;

public class Interfaces {
	/** The answer to a permission request: granted or not. */
	public interface ILLPermissionListener {
		void onComplete(boolean result);
	}

	/** The end of a sign-in attempt: signed in or not. */
	public interface ILLSignInListener {
		void onComplete(boolean signedIn);
	}
}
