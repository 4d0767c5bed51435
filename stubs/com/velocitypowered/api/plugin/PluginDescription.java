// Stand-in for Velocity's API.
package com.velocitypowered.api.plugin;

import java.util.Optional;

public record PluginDescription(String getId, Optional<String> getName, Optional<String> getVersion) {}
