// Stand-in for the Google Mobile Ads SDK (ad service): the network whose extras an AdRequest carries.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
