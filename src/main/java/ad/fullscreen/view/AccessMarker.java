package ad.fullscreen.view;

// Empty marker class.
class AccessMarker {
}
