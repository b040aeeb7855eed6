-- The part of a Remote Desktop database that ARDDiscoveryEngine reads: two computers.
create table systeminformation (computerid varchar(64), objectname varchar(64), propertyname varchar(64), itemseq integer, value varchar(255));
insert into systeminformation values ('00:11:22:33:44:01', 'Mac_SystemInfoElement', 'MachineSerialNumber', 0, 'SNARD1');
insert into systeminformation values ('00:11:22:33:44:01', 'Mac_SystemInfoElement', 'MachineModel', 0, 'PowerBook3,2');
insert into systeminformation values ('00:11:22:33:44:01', 'Mac_SystemInfoElement', 'UnixHostName', 0, 'mac-one');
insert into systeminformation values ('00:11:22:33:44:01', 'Mac_SystemInfoElement', 'SelectedPrinterName', 0, 'Laser A');
insert into systeminformation values ('00:11:22:33:44:01', 'Mac_SystemInfoElement', 'SelectedPrinterName', 1, 'Laser B');
insert into systeminformation values ('00:11:22:33:44:01', 'Mac_SystemInfoElement', 'PrimaryIPAddress', 0, '10.0.0.1');
insert into systeminformation values ('00:11:22:33:44:02', 'Mac_SystemInfoElement', 'MachineModel', 0, 'Unknown9,9');
insert into systeminformation values ('00:11:22:33:44:02', 'Mac_SystemInfoElement', 'UnixHostName', 0, 'mac-two');
