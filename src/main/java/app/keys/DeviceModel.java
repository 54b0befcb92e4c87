/*
 * Lists the device kinds a row can show: nine colour variants of the synced device, then camera
 * and recorder models, then EMPTY for none. TentacleDevice.modelIcon maps each constant to a
 * drawable; EMPTY, and any constant without a case there, gets the empty drawable.
 */
package app.keys;

/**
 * Enum for Device types
 *
 */
public enum DeviceModel {

    // Tentacle colors
    RED_TENTACLE,
    ORANGE_TENTACLE,
    YELLOW_TENTACLE,
    GREEN_TENTACLE,
    TURQUOISE_TENTACLE,
    BLUE_TENTACLE,
    PURPLE_TENTACLE,
    WHITE_TENTACLE,
    BLACK_TENTACLE,

    // Devices
    ARRI_ALEXA,
    ARRI_ALEXA_MINI,
    ARRI_SR3,
    BLACKMAGIC_CINEMA_CAMERA,
    BLACKMAGIC_CINEMA_POCKET,
    BLACKMAGIC_MINI_URSA_PRO,
    CANON_5D,
    CANON_C300,
    DENECKE_TS3,
    GOPRO_4,
    IPHONE,
    PANASONIC_DVX200,
    PANASONIC_GH4,
    RED_DRAGON,
    SONY_ALPHA_7S,
    SONY_F55,
    SONY_FS7,
    SONY_PDW700,
    SOUNDDEVICES_633,
    SOUNDDEVICES_774T,
    SOUNDDEVICES_788T,
    SOUNDDEVICES_MIXPRE3,
    SOUNDDEVICES_MIXPRE6,
    SOUNDDEVICES_TASCAM_DR70,
    SOUNDDEVICES_TASCAM_HSP82,
    ZOOM_F4,
    ZOOM_F8,
    ZOOM_H4N,
    ZOOM_H6,

    // No device type
    EMPTY


}
