/*
 * Enum passed to AdController.setupAds to name a banner placement; NONE is its only constant.
 */
package app.jaltalia;

/**
 * Stand-in for the ad SDK's banner position: the app shows no ads.
 */
enum AdPosition {
    NONE
}
