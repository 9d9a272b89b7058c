package game.download.model;

/**
 * Package kinds; only the core package is defined.
 */
public enum PackageType {
    LoadMGPackageCore
}
