The Ember Spire. The Night Warden has fled to the top of its tower.

Cross the lava and touch the checkpoint, then face it one last time.
