package com.lorvitec.cpit.etl;

/**
 * This is the container class for CPIT entity type identifiers needed across ETL modules.
 */
public class EntityTypes
{   
	/**
	 * System type id: DataBase Server (dbs)
	 */
	public static final String SYSTEMETYPE_DBMSSERVER   	   =   "dbs";
	/**
	 * System type id: Application Server (aps)
	 */             
	public static final String SYSTEMETYPE_AS  			       =   "aps";
	/**
	 * System type id: Web Server (wss)
	 */             
	public static final String SYSTEMETYPE_WS                  =   "wss";
	/**
	 * System type id: DataBase Instance (db)
	 */             
	public static final String SYSTEMETYPE_DBINSTANCE          =   "db";
	/**
	 * System type id: Application Server Domain (as)
	 */             
	public static final String SYSTEMETYPE_ASINSTANCE          =   "as";
	/**
	 * System type id: Web Server Domain (ws)
	 */             
	public static final String SYSTEMETYPE_WSINSTANCE          =   "ws";
	/**
	 * System type id: Network Link (ln)
	 */             
	public static final String SYSTEMETYPE_LINKNODE            =   "ln";
	/**
	 * System type id: Network Attached Storage (nas)
	 */             
	public static final String SYSTEMETYPE_NAS  			   =   "nas";
	/**
	 * System type id: Storage Area Network (san)
	 */             
	public static final String SYSTEMETYPE_SAN  			   =   "san";
	/**
	 * System type id: MainFrame Server (mf)
	 */             
	public static final String SYSTEMETYPE_MFINSTANCE  		   =   "mf";
	/**
	 * System type id: IPTV Server (tv)
	 */             
	public static final String SYSTEMETYPE_IPTVSERVER          =   "tv";
	/**
	 * System type id: Virtual Host (vh)
	 */             
	public static final String SYSTEMETYPE_VH          		   =   "vh";
	/**
	 * System type id: Batch Server (bat)
	 */             
	public static final String SYSTEMETYPE_BATCH               =   "bat";
	/**
	 * System type id: Facility (fac)
	 */             
	public static final String SYSTEMETYPE_FACILITY 	       =   "fac";
	/**
	 * System type id: Facility Method (soa)
	 */             
	public static final String SYSTEMETYPE_SOA 	   		       =   "soa";
	/**
	 * System type id: Generic Group (gm)
	 */             
	public static final String SYSTEMETYPE_GM                  =   "gm";
	/**
	 * System type id: Virtual Cluster (vhc)
	 */             
	public static final String SYSTEMETYPE_VHC                 =   "vhc";
	/**
	 * System type id: Power Delivery Unit (fac:dev:pdu) Facility (fac) Device (dev)
	 */             
	public static final String SYSTEMETYPE_PDU                 =   "fac:dev:pdu";
	/**
	 * System type id: Uninterruptible Power Supply (fac:dev:ups) Facility (fac) Device (dev)
	 */             
	public static final String SYSTEMETYPE_UPS                 =   "fac:dev:ups";
	/**
	 * System type id: Cooling Unit (fac:dev:ac) Facility (fac) Device (dev)
	 */             
	public static final String SYSTEMETYPE_CRAC             =   "fac:dev:ac";
	/**
	 * System type id: Rack (fac:str:rk) Facility (fac) Structure (str)
	 */             
	public static final String SYSTEMETYPE_RACK                =   "fac:str:rk";
	/**
	 * System type id: Delivery/Cooling Line (fac:str:ln) Facility (fac) Structure (str)
	 */             
	public static final String SYSTEMETYPE_LINE                =   "fac:str:ln";
	/**
	 * System type id: Room (fac:str:rm) Facility (fac) Structure (str)
	 */             
	public static final String SYSTEMETYPE_ROOM             =   "fac:str:rm";
	/**
	 * System type id: Network Link (net:lnk)
	 */             
	public static final String SYSTEMETYPE_NETWORKLINK       =   "net:lnk";
	/**
	 * System type id: Generic Group VMWare (gm:vmw) 
	 */             
	public static final String SYSTEMETYPE_GMVMW                  =   "gm:vmw";
	/**
	 * System type id: Generic Group Zones of Solaris (gm:zn) 
	 */             
	public static final String SYSTEMETYPE_GMZN                  =   "gm:zn";
	/**
	 * System type id: Generic Group Logical Partition of Aix (gm:lp) 
	 */             
	public static final String SYSTEMETYPE_GMLP                  =   "gm:lp";
	/**
	 * System type id: Generic Group Xen Virtual Machine (gm:xen) 
	 */             
	public static final String SYSTEMETYPE_GMXEN                  =   "gm:xen";
	/**
	 * System type id: Generic Group Hyper-V Virtual Machine (gm:hv) 
	 */             
	public static final String SYSTEMETYPE_GMHV                  =   "gm:hv";
	/**
	 * System type id: Generic Group Integrity Virtual Machine (gm:int) 
	 */             
	public static final String SYSTEMETYPE_GMHPI                  =   "gm:int";
	/**
	 * System type id: Generic Group AWS instance (gm:aws) 
	 */             
	public static final String SYSTEMETYPE_GMAWS                  =   "gm:aws";
	/**
	 * System type id: Generic Group GCP instance (gm:gcp) 
	 */             
	public static final String SYSTEMETYPE_GMGCP                  =   "gm:gcp";
	/**
	 * System type id: Generic Group AZURE instance (gm:azu) 
	 */             
	public static final String SYSTEMETYPE_GMAZU                  =   "gm:azu";
	/**
	 * System type id: Virtual Host VMWare (vh:vmw) 
	 */             
	public static final String SYSTEMETYPE_VHVMW                  =   "vh:vmw";
	/**
	 * System type id: Virtual Host Xen (vh:xen) 
	 */             
	public static final String SYSTEMETYPE_VHXEN                  =   "vh:xen";
	/**
	 * System type id: HyperV Host (vh:hv) 
	 */             
	public static final String SYSTEMETYPE_VHHV                  =   "vh:hv";
	/**
	 * System type id: Zone Host (vh:zn) 
	 */             
	public static final String SYSTEMETYPE_VHZN                  =   "vh:zn";
	/**
	 * System type id: Virtual Host LPAR (vh:lp) 
	 */             
	public static final String SYSTEMETYPE_VHLP                  =   "vh:lp";
	/**
	 * System type id: Virtual Host Integrity (vh:int) 
	 */             
	public static final String SYSTEMETYPE_VHHPI                  =   "vh:int";
	/**
	 * System type id: Network Device (net:dev) 
	 */             
	public static final String SYSTEMETYPE_NETWORKDEV             =   "net:dev";
	/**
	 * System type id: Virtual Cluster VMWare (vhc:vmw) 
	 */             
	public static final String SYSTEMETYPE_VHCVMW                  =   "vhc:vmw";
	/**
	 * System type id: Virtual Cluster Xen (vhc:xen) 
	 */             
	public static final String SYSTEMETYPE_VHCXEN                  =   "vhc:xen";
	/**
	 * System type id: Virtual Cluster Zone (vhc:zn) 
	 */             
	public static final String SYSTEMETYPE_VHCZN                  =   "vhc:zn";
	/**
	 * System type id: HyperV Cluster (vhc:hv) 
	 */             
	public static final String SYSTEMETYPE_VHCHV                  =   "vhc:hv";
	/**
	 * System type id: DataBase Cluster (dbc)
	 */             
	public static final String SYSTEMETYPE_DBCLUSTER          =   "dbc";
	/**
	 * System type id: Datastore (ds)
	 */             
	public static final String SYSTEMETYPE_DATASTORE          =   "ds";
	/**
	 * System type id: Resource Pool (rp)
	 */             
	public static final String SYSTEMETYPE_RESOURCE_POOL      =   "rp";
	/**
	 * System type id: Datacenter (dc)
	 */             
	public static final String SYSTEMETYPE_DATACENTER         =   "dc";
	/**
	 * System type id: Generic Application Group (gapp) 
	 */             
	public static final String SYSTEMETYPE_GAPP               =   "gapp";
	/**
	 * System type id: vSphere applications Group (gapp:vapp) 
	 */             
	public static final String SYSTEMETYPE_GAPP_VAPP           =   "gapp:vapp";
	/**
	 * System type id: Workload (wk) 
	 */             
	public static final String SYSTEMETYPE_WORKLOAD           =   "wk";
	/**
	 * System type id: Generic Group LDOM (gm:ldom) 
	 */             
	public static final String SYSTEMETYPE_GMLDOM                  =   "gm:ldom";
	/**
	 * cloud reletad systemType
	 */  
	public static final String SYSTEMETYPE_CLOUD            = "cl";
	/**
	 * The cloud ids below are flat codes with no colon. "clpod" and "clsp" are separate top-level
	 * types, not children of "cl", though a startsWith test on "cl" would still match them and
	 * "clnetc" as well.
	 */
	public static final String SYSTEMETYPE_CLOUD_POD        ="clpod";
	/**
	 * Parent of the four "clsp:" ids below. Each child is this value, a colon and a suffix.
	 */
	public static final String SYSTEMETYPE_CLOUD_STATICPOOL ="clsp";
	/**
	 * Flat code with no parent prefix. As a plain string it stays distinct from the database ids
	 * "db", "dbs" and "dbc" above.
	 */
	public static final String SYSTEMETYPE_RAC              ="rac";
	/**
	 * Children of "clsp" reuse the top-level codes "vhc", "vh" and "rp" as suffixes; for example
	 * "clsp:vhc" pairs with SYSTEMETYPE_VHC. Only "phy" has no top-level twin in this class.
	 */
	public static final String SYSTEMETYPE_CLOUD_VHCSTATICPOOL="clsp:vhc";
	public static final String SYSTEMETYPE_CLOUD_VHSTATICPOOL="clsp:vh";
	public static final String SYSTEMETYPE_CLOUD_RPSTATICPOOL="clsp:rp";
	public static final String SYSTEMETYPE_CLOUD_PHYSTATICPOOL="clsp:phy";
	/**
	 * Child of SYSTEMETYPE_RESOURCE_POOL ("rp"). "rp:dysto" below has the same parent.
	 */
	public static final String SYSTEMETYPE_RPSTO            ="rp:sto";
	
	public static final String SYSTEMETYPE_GMWPAR = "gm:wpar";
	/**
	 * The value is "gm:wvn", not "gm:vn"; "gm:vn" belongs to SYSTEMETYPE_GMGENERICVIRTNODE. Go by
	 * the value, not the constant name.
	 */
	public static final String SYSTEMETYPE_GMVIRTNODE = "gm:wvn";
	public static final String SYSTEMETYPE_GMDSD = "gm:dsd";
	public static final String SYSTEMETYPE_GMSPLP  = "gm:splp";
	/**
	 * Every virtual-node id in this block ends in "vn" (hvvn, xenvn, kvmvn, rhevn, oraclevn,
	 * ivmvn, wvn, vn). A suffix test on "vn" therefore covers the whole group, and only an exact
	 * comparison separates them.
	 */
	public static final String SYSTEMETYPE_GMHYPERVVIRTNODE  = "gm:hvvn";
	public static final String SYSTEMETYPE_GMXENVIRTNODE  = "gm:xenvn";
	public static final String SYSTEMETYPE_GMKVMVIRTNODE  = "gm:kvmvn";
	public static final String SYSTEMETYPE_GMRHEVVIRTNODE  = "gm:rhevn";
	public static final String SYSTEMETYPE_GMGENERICVIRTNODE  = "gm:vn";
	public static final String SYSTEMETYPE_GMORACLEVMVIRTNODE  = "gm:oraclevn";
	public static final String SYSTEMETYPE_GMHPIVMVIRTNODE = "gm:ivmvn";
	/**
	 * KVM gets one id under each of "vhc", "vh" and "gm", the same triple VMWare and Xen have
	 * above. "gm:kvm" is a different id from "gm:kvmvn".
	 */
	public static final String SYSTEMETYPE_VHCKVM = "vhc:kvm";
	public static final String SYSTEMETYPE_VHKVM = "vh:kvm";
	public static final String SYSTEMETYPE_GMKVM = "gm:kvm";
	/**
	 * "nparc" starts with "npar", so only an exact comparison tells these two apart. "vpar" has no
	 * such twin.
	 */
	public static final String SYSTEMETYPE_NPAR    = "npar";
	public static final String SYSTEMETYPE_VPAR    = "vpar";
	public static final String SYSTEMETYPE_NPAR_CONTAINER    = "nparc";
	/**
	 * Starts with "cl" like the other cloud ids, but has no colon, so it is not a child of "cl".
	 */
	public static final String SYSTEMETYPE_CLOUD_NETCONTAINER    = "clnetc";
	//NetApp
	public static final String SYSTEMETYPE_LUN            ="lun";
	/**
	 * Second child of "rp", alongside "rp:sto".
	 */
	public static final String SYSTEMETYPE_RPDYSTO            ="rp:dysto";
	/**
	 * From here the storage ids are whole lowercase words rather than short codes, and none has a
	 * parent prefix. "lun" above follows the same flat form.
	 */
	public static final String SYSTEMETYPE_FILER     		  = "filer";
	public static final String SYSTEMETYPE_VFILER     		  = "vfiler";
	public static final String SYSTEMETYPE_AGGREGATE		  = "aggregate";
	public static final String SYSTEMETYPE_VOLUME            ="volume";
	public static final String SYSTEMETYPE_SHARE            ="share";
	
	
	/**
	 * Workload Type id: Batch Workload (bat)
	 */             
	public static final String WORKLOADTYPE_BATCH     			=   "bat";
	/**
	 * Workload Type id: IPTV Workload (tv)
	 */           
	public static final String WORKLOADTYPE_IPTV     			=   "tv";
	/**
	 * Workload Type id: Tickets Workload (tc)
	 */             
	public static final String WORKLOADTYPE_TICKETS  			=   "tc";
	/**
	 * Workload Type id: Web Workload (web)
	 */             
	public static final String WORKLOADTYPE_WEB 				=   "web";
	/**
	 * Workload Type id: Mainframe Workload (mf)
	 */             
	public static final String WORKLOADTYPE_MF   				=   "mf";
	/**
	 * Workload Type id: Network Interface Link Workload (ln)
	 */             
	public static final String WORKLOADTYPE_LINK			    =   "ln";
	/**
	 * Workload Type id: Database Workload (dbs)
	 */             
	public static final String WORKLOADTYPE_DB   				=   "dbs";
	/**
	 * Workload Type id: Application Server Workload (ass)
	 */             
	public static final String WORKLOADTYPE_AS				    =   "ass";
	/**
	 * Workload Type id: Facility Workload (fac)
	 */             
	public static final String WORKLOADTYPE_FACILITY 			= 	"fac";
	/**
	 * Workload Type id: Facility Workload (soa)
	 */             
	public static final String WORKLOADTYPE_SOA 			= 	"soa";
	/**
	 * Workload Type id: Line Workload (lts)
	 */             
	public static final String WORKLOADTYPE_LTSUMMARY      =   "lts";
	/**
	 * Workload Type id: Line Workload (ltg)
	 */             
	public static final String WORKLOADTYPE_LTGROUP        =   "ltg";
	/**
	 * Workload Type id: MF connectivity test target(ctg)
	 */             
	public static final String WORKLOADTYPE_CB_TARGET        =   "ctg";
	
	/**
	 * Application Type id: Service (svc)
	 */             
	public static final String APPLICATIONTYPE_SERVICE  		= 	"svc";
	/**
	 * Application Type id: Generic Application (gen)
	 */             
	public static final String APPLICATIONTYPE_GENERICGROUP  	= 	"gen";
	/**
	 * Application Type id: System Application (sys)
	 */             
	public static final String APPLICATIONTYPE_SYSGROUP			= 	"sys";
	/**
	 * Application Type id: Application Server Domain Application (dom)
	 */             
	public static final String APPLICATIONTYPE_ASGROUP			= 	"dom";
	/**
	 * Application Type id: Network Device Application (net)
	 */             
	public static final String APPLICATIONTYPE_NETDEVICEGROUP	= 	"net";
	/**
	 * Application Type id: DataBase Server Application (dbs)
	 */             
	public static final String APPLICATIONTYPE_DBGROUP 			= 	"dbs";
	/**
	 * Application Type id: Workload Type Application (wkld)
	 */             
	public static final String APPLICATIONTYPE_WKLDGROUP  		= 	"wkld";
	/**
	 * Application Type id: Web Application (wapp)
	 */             
	public static final String APPLICATIONTYPE_WEBGROUP    		= 	"wapp";
	/**
	 * Application Type id: Tickets Application (ts)
	 */             
	public static final String APPLICATIONTYPE_TICKETGROUP    	= 	"ts";
	/**
	 * Application Type id: Mainframe Application (mf)
	 */             
	public static final String APPLICATIONTYPE_MFGROUP    		= 	"mf";
	/**
	 * Application Type id: Batch Application (bat)
	 */             
	public static final String APPLICATIONTYPE_BATCHGROUP  		= 	"bat";
	/**
	 * Application Type id: IPTV Application (tv)
	 */             
	public static final String APPLICATIONTYPE_IPTVGROUP		= 	"tv";
	/**
	 * Application Type id: SAN Application (san)
	 */             
	public static final String APPLICATIONTYPE_SANGROUP			= 	"san";
	/**
	 * Application Type id: Facility Application (fg)
	 */             
	public static final String APPLICATIONTYPE_FACILITYGROUP    = 	"fg";
	/**
	 * Application Type id: Facility Application (soa)
	 */             
	public static final String APPLICATIONTYPE_SOAGROUP    = 	"soa";
	/**
	 * Application Type id: Business Model (lt)
	 */             
	public static final String APPLICATIONTYPE_LT               =   "lt";
	
	/**
	 * Application ids share their value space with system and workload ids. "bat", "tv", "mf",
	 * "dbs" and "soa" each appear in more than one category, so an id only has meaning together
	 * with its category. "tsvc" has no colon and is its own type, not a child of "svc".
	 */
	public static final String APPLICATIONTYPE_TSERVICE		= "tsvc";
	public static final String APPLICATIONTYPE_TENANT		= "tnt"; // Tenant for Cloud
	
	/**
	 * "so" is a prefix of "soi" and of "soa", so these ids stay apart only under exact comparison.
	 */
	public static final String APPLICATIONTYPE_SOI = "soi";
	public static final String APPLICATIONTYPE_SO = "so";
       
	
}
