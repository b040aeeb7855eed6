-- The part of a LANrev database that LANrevDiscoveryEngine reads: two agents and one virtual machine.
create table agent_info (id int, AgentSerial varchar(40), AgentName varchar(80), AgentIPv4 bigint);
create table hardware_info (agent_info_record_id int, primaryMACAddress varchar(40), MachineSerialno varchar(40), AppleProductName varchar(80), ComputerManufacturer varchar(80), ComputerModel varchar(80), CPUName varchar(40), CPUVendor varchar(40), PhysicalMemorySize varchar(20), MemorySlotCount varchar(10), MemorySlotsUsed varchar(10), CPUCount varchar(10), SMCVersion varchar(20), AppleWarrantyStatus varchar(40), MachineModel varchar(20));
create table software_info (agent_info_record_id int, LastLoggedInShortUserName varchar(40), OSSerialnumber varchar(40), OSServicePack varchar(40), OSInstallationDate datetime, OSVersion varchar(20), OSBuildNumber varchar(20), VirtualMachine int, OSPlatform varchar(10));
create table enum_OSPlatform (enum_key varchar(10), enum_value varchar(40));
create table enum_MachineModel (enum_key varchar(10), enum_value varchar(40));
create table enum_VirtualMachine (enum_key varchar(10), enum_value varchar(40));
create table printers_info (agent_info_record_id int, Name varchar(80), PrinterModel varchar(80), PrinterID varchar(40));
create table installed_software_info (agent_info_record_id int, Name varchar(80), Version varchar(20));
insert into agent_info values (1, 'LR-0001', 'lr-mac', 167837697), (2, 'LR-0002', 'lr-pc', 167837698), (3, 'LR-0003', 'lr-vm', 167837699);
insert into hardware_info (agent_info_record_id, primaryMACAddress, MachineSerialno, AppleProductName, ComputerManufacturer, PhysicalMemorySize, MachineModel) values
 (1, '00:bb:00:00:00:01', 'SNLR1', 'iMac', null, '2048', '7'), (2, '00:bb:00:00:00:02', '', null, 'Dell Inc.', '1024', null), (3, '00:bb:00:00:00:03', 'SNLR3', null, 'VMware', '512', null);
insert into software_info (agent_info_record_id, LastLoggedInShortUserName, OSInstallationDate, VirtualMachine, OSPlatform) values
 (1, 'lruser', '2011-05-06 10:00:00', 0, '1'), (2, null, null, null, '2'), (3, null, null, 1, '2');
insert into enum_OSPlatform values ('1', 'Mac OS X'), ('2', 'Windows');
insert into enum_MachineModel values ('7', 'iMac (20-inch)'), ('0', 'Unknown Model');
insert into enum_VirtualMachine values ('0', 'None'), ('1', 'VMware');
insert into printers_info values (1, 'Office', 'LaserWriter', 'P1'), (1, '', '', 'P2');
insert into installed_software_info values (1, 'Safari', '5.1'), (2, 'Word', null);
