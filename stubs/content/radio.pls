; Stand-in for the app maker's content server: its live stream list, one station on this host.
[playlist]
File1=live.wav
Title1=Loopback Radio
Length1=-1
NumberOfEntries=1
Version=2
