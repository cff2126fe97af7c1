package ui.api;

/** An image made by the UI factory. */
public interface IImage {
}
