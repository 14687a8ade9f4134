package com.fenmero.app.addon.maps;

import com.fenmero.app.addon.annotation.FenmeroAddon;
import com.fenmero.app.addon.core.IFenmeroAddon;

/**
 * Interface for Maps addon
 */
@FenmeroAddon
public interface IMaps extends IFenmeroAddon {

}
