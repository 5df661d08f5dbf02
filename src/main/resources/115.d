The masons' vault. They walled up their treasure long ago.

Break the cracked walls to reach the gem and the blocks behind them.
