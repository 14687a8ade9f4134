package app.frequency;

/**
 * プレースホルダー用のエントリ .<br>
 */
class PlaceholderShowRecord {}
