package ad.fullscreen.view;

// Empty marker class.
class ConstructorMarker {
}
