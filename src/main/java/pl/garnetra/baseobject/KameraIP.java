package pl.garnetra.baseobject;

/**
 * Kamera IP; Autentykator bierze dla niej "nazwa" i "haslo" z konfiguracji obiektu.
 */
public abstract class KameraIP extends SZOBBaseObject {
}
