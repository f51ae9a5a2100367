package at.letto.tools.dto;

/** Unit of an image width */
public enum IMAGEUNIT {
    percent, px
}
