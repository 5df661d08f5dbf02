Stonecut Quarry. Cracked walls block the tunnels: swing at them three times to break through.

Touch the checkpoint to keep your place. The door beside it leads into the masons' vault.
